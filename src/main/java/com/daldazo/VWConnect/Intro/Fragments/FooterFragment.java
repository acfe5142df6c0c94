/*
 * Shows a row of page-indicator rings, one per screen, and highlights the current one by redrawing
 * its bitmap in a separate color. newInstance puts the screen count into the arguments bundle and
 * onCreate reads it back, so the count is available when the framework recreates the fragment.
 * onCreateView builds the rings and selects page 0. pageChangedTo then swaps the highlight and
 * must only be called after the view exists.
 */
package com.daldazo.VWConnect.Intro.Fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldazo.VWConnect.R;

import java.util.ArrayList;

public class FooterFragment extends Fragment {

	private LinearLayout _layout;
	private int _numScreens;
	/**
	 * -1 means no ring is highlighted yet.
	 */
	private int _selectedPage = -1;
	
	private int _circleRadius = 5;
	
	private ArrayList<ImageView> _imageviewList;
	
	public static FooterFragment newInstance(int numScreens){
		FooterFragment fragment = new FooterFragment();
		fragment.setNumScreens(numScreens);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance, since otherwise getArguments() returns null.
		_numScreens = getArguments().getInt("numScreens");
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_footer, container, false);
		_imageviewList = new ArrayList<ImageView>(); 
		_layout = (LinearLayout) v.findViewById(R.id.footerLayout);
		for(int i=0; i<_numScreens; i++){
			ImageView iv = new ImageView(getActivity());
			iv.setImageBitmap(getBlueCircle());
			// 5 dp on each side puts 10 dp between neighbouring rings.
			iv.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius, getResources().getDisplayMetrics()), 0, 
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius, getResources().getDisplayMetrics()), 0);
			_layout.addView(iv);
			_layout.requestLayout();
			
			_imageviewList.add(iv);
		}
		
		// With no screens nothing is selected and _selectedPage stays -1.
		if (_numScreens > 0) pageChangedTo(0);
		
		return v;
	}
	
	/**
	 * page must be in 0..numScreens-1. Each switch draws two fresh bitmaps instead of reusing
	 * them.
	 */
	public void pageChangedTo(int page){
		if (_selectedPage != -1){
			_imageviewList.get(_selectedPage).setImageBitmap(getBlueCircle());
		}
		
		_imageviewList.get(page).setImageBitmap(getSelectedCircle());
		_selectedPage = page;
	}
	
	private void setNumScreens(int numScreens){
		_numScreens = numScreens;
		Bundle args = new Bundle();
		args.putInt("numScreens", numScreens);
		setArguments(args);
	}
	
	/**
	 * Both bitmaps are 3 * 5 = 15 dp square with a 5 dp ring radius and a 2 px stroke; at density
	 * 2 that is a 30 px square with center 15 and radius 10.
	 */
	public Bitmap getSelectedCircle(){
		Bitmap bitmap = Bitmap.createBitmap((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius * 3, getResources().getDisplayMetrics()), 
											(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius * 3, getResources().getDisplayMetrics()), 
											Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(_selectedCircleColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius, getResources().getDisplayMetrics()), paint);
		
		return bitmap;
		
	}
	
	public Bitmap getBlueCircle(){
		Bitmap bitmap = Bitmap.createBitmap((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius * 3, getResources().getDisplayMetrics()), 
											(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius * 3, getResources().getDisplayMetrics()), 
											Bitmap.Config.ARGB_8888);
					
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(0xFF4BC1EA);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius, getResources().getDisplayMetrics()), paint);
		
		return bitmap;
			
	}
	
	/**
	 * Read only when a selected ring is drawn, so a new color shows up on the next pageChangedTo.
	 */
	int _selectedCircleColor = Color.WHITE;
	public void setSelectedCircleColor(int color){
		_selectedCircleColor = color;
	}
}
