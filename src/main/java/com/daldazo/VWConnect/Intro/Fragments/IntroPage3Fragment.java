package com.daldazo.VWConnect.Intro.Fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

/**
 * Intro page with two frame animations that its owner starts and stops through the methods below.
 */
public class IntroPage3Fragment extends Fragment {

    ImageView _mvImage = null;
    ImageView _llaveImage = null;
    AnimationDrawable _mvAnimation = null;
    AnimationDrawable _llaveAnimation = null;
    TextView t1;
    TextView t2;

    public static IntroPage3Fragment newInstance() {
        IntroPage3Fragment fragment = new IntroPage3Fragment();
        return fragment;
    }

    public IntroPage3Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_intro_page3, container, false);
        t1 = (TextView) v.findViewById(R.id.t1);
        t2 = (TextView) v.findViewById(R.id.t2);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());

        // Obtención y configuración de la imagen del hombre moviendo el móvil
        _mvImage = (ImageView)v.findViewById(R.id.mvImage);
        // getDrawable is cast to AnimationDrawable, so this resource must be an animation-list
        // drawable.
        _mvImage.setImageResource(R.drawable.mv_animation);
        _mvAnimation = (AnimationDrawable)_mvImage.getDrawable();
        // Kept stopped so the animation plays only after startMobileAnimation is called.
        _mvAnimation.stop();

        // Obtención y configuración de la imagen de la llave con la burbuja
        _llaveImage = (ImageView)v.findViewById(R.id.llaveImage);
        // Same setup as the mobile image: the resource must be an animation list, and it starts
        // stopped.
        _llaveImage.setImageResource(R.drawable.llave_animation);
        _llaveAnimation = (AnimationDrawable)_llaveImage.getDrawable();
        _llaveAnimation.stop();

        return v;
    }

    //// Funciones para controlar la aparición del hombre que mueve el móvil ////

    // Empieza y muestra la animación
    public void startMobileAnimation() {

        // These methods may be called before onCreateView has run or after the view is gone. Then
        // the fields are null and nothing happens.
        if (_mvAnimation != null) {
            _mvAnimation.start();
        }
        if (_mvImage != null) {
            _mvImage.setVisibility(View.VISIBLE);
        }

    }

    // Para y oculta la animación
    public void stopMobileAnimation() {

        if (_mvAnimation != null) {
            _mvAnimation.stop();
        }
        if (_mvImage != null) {
            // INVISIBLE keeps the image's layout space, so the texts do not move when it hides.
            _mvImage.setVisibility(View.INVISIBLE);
        }

    }

    //// Funciones para controlar la aparición de la llave con la burbuja ////

    // Empieza y muestra la animación
    public void startLlaveAnimation() {

        if (_llaveAnimation != null) {
            _llaveAnimation.start();
        }
        if (_llaveImage != null) {
            _llaveImage.setVisibility(View.VISIBLE);
        }

    }

    // Para y oculta la animación
    public void stopLlaveAnimation() {

        // Stops the animation and hides the image, leaving its space in place. Does nothing while
        // the fields are null.
        if (_llaveAnimation != null) {
            _llaveAnimation.stop();
        }
        if (_llaveImage != null) {
            _llaveImage.setVisibility(View.INVISIBLE);
        }

    }

}
