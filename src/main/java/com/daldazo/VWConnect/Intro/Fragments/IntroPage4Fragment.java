/*
 * Shows the fourth intro page, setting fonts on its two texts and preparing a frame animation of a
 * camera that stays stopped until a caller starts it. startCamaraAnimation and stopCamaraAnimation
 * each run or halt the animation and switch the image's visibility together.
 */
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

public class IntroPage4Fragment extends Fragment {

    ImageView _camaraImage = null;
    AnimationDrawable _camaraAnimation = null;
    TextView t1;
    TextView t2;

    public static IntroPage4Fragment newInstance() {
        return new IntroPage4Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_intro_page4, container, false);
        t1 = (TextView)v.findViewById(R.id.t1);
        t2 = (TextView)v.findViewById(R.id.t2);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());
        // Obtención y configuración de la imagen de la cámara
        _camaraImage = (ImageView)v.findViewById(R.id.camera);
        _camaraImage.setImageResource(R.drawable.cam_animation);
        // The cast needs cam_animation to be an animation-list drawable, and stop() keeps it
        // frozen until startCamaraAnimation is called.
        _camaraAnimation = (AnimationDrawable)_camaraImage.getDrawable();
        _camaraAnimation.stop();

        return v;
    }

    //// Funciones para controlar la aparición de la cámara ////

    // Inicia y muestra la animación
    public void startCamaraAnimation() {

        // Both fields are null until onCreateView runs, so calling this earlier does nothing
        // instead of failing.
        if (_camaraAnimation != null) {
            _camaraAnimation.start();
        }

        if (_camaraImage != null) {
            _camaraImage.setVisibility(View.VISIBLE);
        }

    }

    // Para y oculta la animación
    public void stopCamaraAnimation() {

        if (_camaraAnimation != null) {
            _camaraAnimation.stop();
        }

        if (_camaraImage != null) {
            // INVISIBLE hides the camera but keeps its space in the layout, so the surrounding
            // views don't shift.
            _camaraImage.setVisibility(View.INVISIBLE);
        }

    }

}
