/*
 * Draws the animated background behind the intro pages. It shows a gradient image that slides in
 * once the layout has been measured, then a repeating chain of dot-and-ring bubbles at random
 * spots, plus keychain animations exposed through public start and stop methods for pages 3 and 4.
 * The first layout pass starts the gradient slide and switches on the bubble chain. Each bubble's
 * animation end posts a delayed callback that removes its views and spawns the next bubble while
 * _bubblesAnimation stays true. Page 3 and page 4 animations are built on their first start from
 * measured view sizes, so they must only be started after layout.
 */
package com.daldazo.VWConnect.Intro.Fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daldazo.VWConnect.Intro.IntroActivity;
import com.daldazo.VWConnect.R;

import java.util.Random;

/**
 * Listens to its own animations. Only the gradient and each bubble's dot set are registered, and
 * only the dot set's events have any effect.
 */
public class BackgroundFragment extends Fragment implements Animation.AnimationListener {

	FrameLayout _backgroundLayout;
	IntroActivity _parent;
	/**
	 * Guards the layout listener, which stays registered and fires on every layout pass, so the
	 * start animations run only once per fragment instance, even if the view is recreated.
	 */
	boolean _animationHasStarted = false;
	/**
	 * True while the bubble chain should keep going. startBubblesAnimation checks it before
	 * spawning, so clearing it ends the chain after the current bubble.
	 */
	boolean _bubblesAnimation = false;
	
	// Keyring
	ImageView _keyringImage, _keyringWaveImage, _keyringSecondWaveImage, _keychainDegradateImage;
	/**
	 * Keyring top Y when hidden and when fully shown, in pixels. setKeyRingPosition interpolates
	 * between them.
	 */
	int _keyringInitImagePosY, _keyringFinalImagePosY;
	AnimationSet _firstWaveAnimation = null;
	AnimationSet _secondWaveAnimation;
	RelativeLayout _keychainLayout = null;
	AnimationSet _keychainDegradateAnimation = null;
	
	// --- Bubbles
	Bubble _bubble;
	
	// Degradate Animation
	ImageView _degrade;
	Animation _degradateAnimation;
	
	
	public static BackgroundFragment newInstance(IntroActivity parent){
		BackgroundFragment fragment = new BackgroundFragment();
		fragment._parent = parent;
		
		return fragment;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Starts with no bubble, so the null checks in the animation callbacks ignore events until
		// the first bubble exists.
		_bubble = null;
		
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_background, container, false);
		_backgroundLayout = (FrameLayout) v.findViewById(R.id.backgroundLayout);
		
		// Degradate
		_degrade = new ImageView(getActivity());
		_degrade.setImageResource(R.drawable.degradado);
		_backgroundLayout.addView(_degrade);
        
		// Widths and heights are zero until layout, so the start animations wait for the first
		// global layout pass. The listener is never removed, and the flag makes later passes do
		// nothing.
		_backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!_animationHasStarted){
							startOnCreateAnimations();
							_animationHasStarted = true;
						}        
					}
				}
		);

		// KeyChain
		_keyringImage = (ImageView) v.findViewById(R.id.keychain_image);
		_keyringWaveImage = (ImageView) v.findViewById(R.id.keychain_animation);
		_keyringSecondWaveImage = (ImageView) v.findViewById(R.id.keychain_animation2);
		_keychainDegradateImage = (ImageView) v.findViewById(R.id.keychain_degradate);
		
		// Assumes the keychain image's drawable is a BitmapDrawable. Its bitmap height, not the
		// on-screen height, sets the keyring offsets.
		Bitmap imageBitmap = ((BitmapDrawable) _keyringImage.getDrawable()).getBitmap();
		
		// Example: a 200 px tall bitmap gives -100 - 200 = -300, one and a half heights above the
		// top.
		_keyringInitImagePosY = - (imageBitmap.getHeight() / 2) - imageBitmap.getHeight(); // Y ocultation, just the arm of keychain appears
		// Always 0, because the same integer half is subtracted and added back, for example -100 +
		// 100 for a 201 px bitmap.
		_keyringFinalImagePosY = (- (imageBitmap.getHeight() / 2)) + (imageBitmap.getHeight() / 2); // Final Y
		
		// Starts hidden; only setKeyRingPosition moves it afterwards.
		_keyringImage.setY(_keyringInitImagePosY);
		_keychainLayout = (RelativeLayout) v.findViewById(R.id.keychainLayout);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// Replaces the reference set in newInstance and throws ClassCastException if the activity
		// is not an IntroActivity.
		_parent = (IntroActivity) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the flag and removes the current bubble's views, so a respawn that is already
		// posted finds the flag cleared and spawns nothing.
		stopBubblesAnimation();
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		if(animation == _degradateAnimation){
			
		}

		// Only the current bubble's dot set is matched, so events from a bubble that has since
		// been replaced are ignored.
		if (_bubble != null && animation == _bubble.getAnimation()){
			_bubble.getImageView().setVisibility(ImageView.VISIBLE);
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The 500 ms delay leaves a gap between bubbles. The runnable removes the views of
		// whatever _bubble holds when it runs, then calls startBubblesAnimation, which spawns only
		// if the flag is still set.
		if (_bubble != null && animation == _bubble.getAnimation()){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_backgroundLayout.removeView(_bubble.getImageView());
					_backgroundLayout.removeView(_bubble.getCircleImageView());
					
					startBubblesAnimation();
				}
			}, 500);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	
	}
	
	/*---------------------------------------------------------------------------
	 *                       Animations for Page 1
	 ---------------------------------------------------------------------------*/
	public void startOnCreateAnimations(){
		// Centers the gradient with setX and setY, then slides it in from an offset of one full
		// image width and height. Example: layout 1000 x 1600 and bitmap 400 x 600 give a final
		// position of (300, 500) and a start of (700, 1100), so the translation runs from (400,
		// 600) to (0, 0).
		Bitmap imageBitmap = ((BitmapDrawable) _degrade.getDrawable()).getBitmap();
		int initPosX = (_backgroundLayout.getWidth() / 2) + (imageBitmap.getWidth() / 2);
		int finalPosX = (_backgroundLayout.getWidth() / 2) - (imageBitmap.getWidth() / 2);
		int initPosY = (_backgroundLayout.getHeight() / 2) + (imageBitmap.getHeight() / 2);
		int finalPosY = (_backgroundLayout.getHeight() / 2) - (imageBitmap.getHeight() / 2);
		_degrade.setX(finalPosX);
		_degrade.setY(finalPosY);
		_degradateAnimation = new TranslateAnimation(initPosX - finalPosX, 0, initPosY - finalPosY, 0);
		_degradateAnimation.setDuration(1000);
		_degradateAnimation.setAnimationListener(this);
		_degrade.startAnimation(_degradateAnimation);
		
		// Turns on the bubble chain; does nothing if the chain is already running.
		restartBubblesAnimation();
	}
	

	/**
	 * Each call shows one bubble, and the chain continues only through onAnimationEnd. Calling
	 * this while a bubble is live adds a second bubble and overwrites _bubble.
	 */
	public void startBubblesAnimation(){
		if (_bubblesAnimation){
			_bubble = getBubble();
			_backgroundLayout.addView(_bubble.getImageView());
			_backgroundLayout.addView(_bubble.getCircleImageView());
			_bubble.startAnimation();
		}
	}
	/**
	 * Only flips the flag from false to true, so repeated calls never start parallel chains.
	 */
	public void restartBubblesAnimation(){
		if (!_bubblesAnimation){
			_bubblesAnimation = true;
			startBubblesAnimation();
		}
	}
	/**
	 * The flag is cleared first, so any pending respawn becomes a no-op.
	 */
	public void stopBubblesAnimation(){
		_bubblesAnimation = false;
		
		if (_bubble != null){
			_bubble.stopAnimation();
		}       
	}
	/**
	 * Rejection sampling: keeps drawing random centers and radii until bubbleIsCorrect accepts the
	 * box around the bubble.
	 */
	private Bubble getBubble(){
		Bubble bubble = null;
		boolean correctBubble = false;
		int minX, maxX, minY, maxY; // Our Text area
		
		while (!correctBubble){
			Random rand = new Random();
			
			// x falls in 0..width and y in 0..height inclusive, in pixels, so the layout must
			// already be laid out.
			int x = rand.nextInt(_backgroundLayout.getWidth() + 1);
			int y = rand.nextInt(_backgroundLayout.getHeight() + 1);
			int minRadius = 3;
			// nextInt(5) gives 0..4, so the dot radius is 3..7 dp.
			int radius = rand.nextInt(5) + minRadius; // between 3 and 7 dp
			
			bubble = new Bubble(x, y, radius, this);
			
			// We check if doesn't match with Our Words Area
			int radiusDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bubble.getImageSize() / 2, getResources().getDisplayMetrics());
			minX = x - radiusDp; maxX = x + radiusDp; minY = y - radiusDp; maxY = y + radiusDp;
			correctBubble = bubbleIsCorrect(minX, maxX, minY, maxY);
		}
		
		return bubble;
	}
	
	/**
	 * Only page 0 restricts placement, by asking its fragment, which must then be an
	 * IntroPage1Fragment. On every other page any box is accepted.
	 */
	private boolean bubbleIsCorrect(int minX, int maxX, int minY, int maxY){
		// Check is bubble fits page elements
		if (_parent.getCurrentPageNum() == 0)
			return ((IntroPage1Fragment)_parent.getCurrentPageFragment()).canAppearBubble(minX, maxX, minY, maxY);
		
		return true;
	}

	/*---------------------------------------------------------------------------
	 * 				Animations for Page 3
	 ---------------------------------------------------------------------------*/
	public void setKeyRingPosition(float factor){
		// Linear interpolation: factor 0 hides the keyring and 1 shows it at Y 0. With a 200 px
		// bitmap, 0.5 gives -300 + 300 * 0.5 = -150. Factors outside 0..1 are not clamped.
		_keyringImage.setY(_keyringInitImagePosY + (_keyringFinalImagePosY - _keyringInitImagePosY) * factor);
	}

	/**
	 * Ring bitmap for the page 3 waves. The 4 px stroke is centred on the circle path, so
	 * insetting the radius by 4 keeps the whole ring inside the square with 2 px to spare.
	 */
	private Bitmap getCircleBitmap(int imageSize){
		Bitmap bitmapCircle = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
		Canvas canvasCircle = new Canvas(bitmapCircle);
		Paint paintCircle = new Paint();
		paintCircle.setColor(0xFF4BC1EA);
		paintCircle.setAntiAlias(true);
		paintCircle.setStyle(Paint.Style.STROKE);
		paintCircle.setStrokeWidth(4);
		int radiusDp = imageSize/2 - 4;
		canvasCircle.drawCircle(canvasCircle.getWidth() / 2, canvasCircle.getHeight() / 2, radiusDp, paintCircle);

		return bitmapCircle;

	}
	
	/**
	 * Reads measured sizes, so it has to run after layout. Both wave images get a ring sized to
	 * the keyring's smaller side plus 40 dp, and both animation sets are rebuilt.
	 */
	public void preparePage3Animation(){
		
		int keyringImageSizeH = _keyringImage.getMeasuredHeight();
		int keyringImageSizeW = _keyringImage.getMeasuredWidth();
		
		int imageSize = keyringImageSizeH < keyringImageSizeW ? keyringImageSizeH : keyringImageSizeW;
		int circleImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		imageSize += circleImageSize;
		
		int parentWidth = _keychainLayout.getMeasuredWidth();

		_keyringWaveImage.setImageBitmap(getCircleBitmap(imageSize));
		_keyringWaveImage.setVisibility(View.INVISIBLE);
		_keyringWaveImage.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
		
		_keyringSecondWaveImage.setImageBitmap(getCircleBitmap(imageSize));
		_keyringSecondWaveImage.setVisibility(View.INVISIBLE);
		_keyringSecondWaveImage.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
		
		int ANIMATION_OFFSET = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		
		// --- First Wave ---
		_firstWaveAnimation = new AnimationSet(false);
		
		// A zero-length translation that places the ring. Example: keyring 300 wide and 200 tall,
		// 40 dp = 80 px, layout 720 wide. That gives imageSize 280 and offset (220, -40), so the
		// ring's center lands at (360, 100).
		Animation positionAnimation = new TranslateAnimation((parentWidth - imageSize) / 2, (parentWidth - imageSize) / 2, keyringImageSizeH - imageSize + (circleImageSize / 2), keyringImageSizeH - imageSize + (circleImageSize / 2));
		positionAnimation.setDuration(0);
		_firstWaveAnimation.addAnimation(positionAnimation);

		// In the example the pivot is 720 / 2 = 360 and 200 - 140 + 40 = 100, the ring's center,
		// so the ring grows out of its middle.
		Animation scaleAnimation1 = new ScaleAnimation(0, 1, 0, 1, parentWidth/2, keyringImageSizeH - imageSize / 2 + (circleImageSize / 2));
		scaleAnimation1.setDuration(2200);
		scaleAnimation1.setRepeatCount(Animation.INFINITE);
		scaleAnimation1.setRepeatMode(Animation.RESTART);
		_firstWaveAnimation.addAnimation(scaleAnimation1);
		
		Animation fadingAnimation = new AlphaAnimation(1, 0);
		// Offset plus duration is 600 + 1600 = 2200 ms, matching the scale, so in the first cycle
		// the ring finishes fading just as it reaches full size.
		fadingAnimation.setStartOffset(600);
		fadingAnimation.setDuration(1600);
		fadingAnimation.setRepeatCount(Animation.INFINITE);
		fadingAnimation.setRepeatMode(Animation.RESTART);
		_firstWaveAnimation.addAnimation(fadingAnimation);
		
		// --- Second Wave ---
				_secondWaveAnimation = new AnimationSet(false);
				
				Animation positionAnimation2 = new TranslateAnimation((parentWidth - imageSize) / 2, (parentWidth - imageSize) / 2, keyringImageSizeH - imageSize + (circleImageSize / 2), keyringImageSizeH - imageSize + (circleImageSize / 2));
				positionAnimation2.setDuration(0);
				_secondWaveAnimation.addAnimation(positionAnimation2);

				Animation scaleAnimation2 = new ScaleAnimation(0, 1, 0, 1, parentWidth/2, keyringImageSizeH - imageSize / 2 + (circleImageSize / 2));
				// 400 + 1800 and 800 + 1400 both end at 2200 ms, so this wave shares the first
				// wave's cycle length but starts growing 400 ms later.
				scaleAnimation2.setDuration(1800);
				scaleAnimation2.setStartOffset(400);
				scaleAnimation2.setRepeatCount(Animation.INFINITE);
				scaleAnimation2.setRepeatMode(Animation.RESTART);
				_secondWaveAnimation.addAnimation(scaleAnimation2);
				
				Animation fadingAnimation2 = new AlphaAnimation(1, 0);
				fadingAnimation2.setStartOffset(800);
				fadingAnimation2.setDuration(1400);
				fadingAnimation2.setRepeatCount(Animation.INFINITE);
				fadingAnimation2.setRepeatMode(Animation.RESTART);
				_secondWaveAnimation.addAnimation(fadingAnimation2);
		
	}
	
	public void startPage3Animation(){
		
		// Preparing builds both sets, so checking one is enough, and sizes are read only on this
		// first start.
		if(_firstWaveAnimation == null){
			preparePage3Animation();
		}
		
		_keyringWaveImage.startAnimation(_firstWaveAnimation);
		_keyringSecondWaveImage.startAnimation(_secondWaveAnimation);
	}
	
	public void stopPage3Animation(){
		_keyringWaveImage.clearAnimation();
		_keyringSecondWaveImage.clearAnimation();
	}

	/*---------------------------------------------------------------------------
	 * 				Animations for Page 4
	 ---------------------------------------------------------------------------*/
	public void preparePage4Animation(){
		int parentWidth = _keychainLayout.getMeasuredWidth();
		
		_keychainDegradateAnimation = new AnimationSet(false);
		Animation first = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		first.setDuration(600);
		first.setInterpolator(new DecelerateInterpolator());
		
		Animation second = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		second.setDuration(600);
		second.setInterpolator(new AccelerateInterpolator());
		second.setStartOffset(600);
		
		_keychainDegradateAnimation.addAnimation(first);
		_keychainDegradateAnimation.addAnimation(second);
		_keychainDegradateAnimation.setFillAfter(true);
		_keychainDegradateAnimation.setFillEnabled(true);
		
	}
	
	public void startPage4Animation(){
		if(_keychainDegradateAnimation == null){
			preparePage4Animation();
		}
		
		// Made visible first, because stopPage4Animation leaves it invisible.
		_keychainDegradateImage.setVisibility(View.VISIBLE);
		_keychainDegradateImage.startAnimation(_keychainDegradateAnimation);
	}
	
	public void stopPage4Animation(){
		_keychainDegradateImage.setVisibility(View.INVISIBLE);
		_keychainDegradateImage.clearAnimation();
	}

	/*---------------------------------------------------------------------------
	 * 				Class Bubble
	 ---------------------------------------------------------------------------*/
	private class Bubble{
		ImageView _bubbleImage;
		ImageView _circleImage;
		AnimationSet _animationSet;
		Animation _scaleAnimation1;
		Animation _positionAnimation;
		Animation _fadingAnimation;
		Animation _fadingAnimation2;
		Animation _circlePositionAnimation;
		Animation _circleScaleAnimation;
		AnimationSet _circleAnimationSet;
		BackgroundFragment _parent;
		int _posX;
		int _posY;
		int _circleRadius;
		
		/**
		 * Builds two same-size square bitmaps, a filled dot of _circleRadius dp and a 2 px ring
		 * that fills the square, plus their animations. posX and posY arrive as the bubble's
		 * center in layout pixels and are turned into the top-left corner.
		 */
		public Bubble(int posX, int posY, int circleRadius, BackgroundFragment parent){	
			
			_parent = parent;
			_posX = posX; _posY = posY; _circleRadius = circleRadius;
			
			// getImageSize is in dp, so at density 2 the 100 dp square is 200 px.
			int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getImageSize(), getResources().getDisplayMetrics());
			_bubbleImage = new ImageView(parent.getActivity());
			
			Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(0xFF4BC1EA);
			paint.setAntiAlias(true);
			int radiusDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius, getResources().getDisplayMetrics());
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radiusDp, paint);
			_bubbleImage.setImageBitmap(bitmap);
			_bubbleImage.setVisibility(ImageView.VISIBLE);
			_bubbleImage.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
			
			_circleImage = new ImageView(parent.getActivity());
			Bitmap bitmapCircle = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
			Canvas canvasCircle = new Canvas(bitmapCircle);
			Paint paintCircle = new Paint();
			paintCircle.setColor(0xFF4BC1EA);
			paintCircle.setAntiAlias(true);
			paintCircle.setStyle(Paint.Style.STROKE);
			paintCircle.setStrokeWidth(2);
			// Inset by the stroke width so the centred 2 px stroke stays inside the bitmap.
			radiusDp = imageSize/2 - 2;
			canvasCircle.drawCircle(canvasCircle.getWidth() / 2, canvasCircle.getHeight() / 2, radiusDp, paintCircle);
			
			_circleImage.setImageBitmap(bitmapCircle);
			_circleImage.setVisibility(ImageView.VISIBLE);
			_circleImage.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
			
			
			// Example: a center x of 300 with a 200 px bitmap gives a left edge of 200.
			_posX = posX - (bitmap.getWidth() / 2);
			_posY = posY - (bitmap.getHeight() / 2);	
			// Must follow the corner shift, since both animation builders read _posX and _posY.
			initBallAnimation(imageSize);
			initCircleAnimation(imageSize);
			
		}
		
		private void initBallAnimation(int imageSize){
			final int FIRST_ANIMATION_DURATION = 1000;
			// The pivot is the bubble center in the view's own coordinates, where the zero-length
			// translation puts the bitmap, since the views are placed only by that translation.
			_scaleAnimation1 = new ScaleAnimation(0, 1, 0, 1, _posX + (imageSize / 2), _posY + (imageSize / 2));
			_scaleAnimation1.setDuration(FIRST_ANIMATION_DURATION);
			
			// Zero duration with fill before and after keeps the translation applied for the whole
			// set.
			_positionAnimation = new TranslateAnimation(_posX, _posX, _posY, _posY);
			_positionAnimation.setDuration(0);
			_positionAnimation.setFillBefore(true);
			_positionAnimation.setFillAfter(true);
			_positionAnimation.setFillEnabled(true);
			
			// The dot grows over 1000 ms and fades from 600 ms to 1400 ms.
			_fadingAnimation = new AlphaAnimation(1, 0);
			_fadingAnimation.setDuration(800);
			_fadingAnimation.setStartOffset(600);
			
			_animationSet = new AnimationSet(false);
			_animationSet.addAnimation(_positionAnimation);
			_animationSet.addAnimation(_scaleAnimation1);
			_animationSet.addAnimation(_fadingAnimation);
			_animationSet.setFillAfter(true);
			_animationSet.setFillEnabled(true);
			// Only this set reports to the fragment, and its end drives the next bubble; the
			// ring's set has no listener.
			_animationSet.setAnimationListener(_parent);
			
		}
		
		private void initCircleAnimation(int imageSize){
			// The ring grows over 1400 ms, longer than the dot, and fades over the same 600 to
			// 1400 ms window.
			final int ANIM_DURATION = 1400;
			_circlePositionAnimation = new TranslateAnimation(_posX, _posX, _posY, _posY);
			_circlePositionAnimation.setDuration(0);
			_circlePositionAnimation.setFillBefore(true);
			_circlePositionAnimation.setFillAfter(true);
			_circlePositionAnimation.setFillEnabled(true);
			
			_circleScaleAnimation = new ScaleAnimation(0, 1, 0, 1, _posX + (imageSize / 2), _posY + (imageSize / 2));
			_circleScaleAnimation.setDuration(ANIM_DURATION);
			
			_fadingAnimation2 = new AlphaAnimation(1, 0);
			_fadingAnimation2.setDuration(800);
			_fadingAnimation2.setStartOffset(600);
			
			_circleAnimationSet = new AnimationSet(false);
			_circleAnimationSet.addAnimation(_fadingAnimation2);
			_circleAnimationSet.addAnimation(_circlePositionAnimation);
			_circleAnimationSet.addAnimation(_circleScaleAnimation);
			_circleAnimationSet.setFillAfter(true);
			_circleAnimationSet.setFillEnabled(true);
			
		}
		
		public void startAnimation(){
			_bubbleImage.startAnimation(_animationSet);
			_circleImage.startAnimation(_circleAnimationSet);
		}
		
		/**
		 * Cancels, clears and hides both views, then removes them from the fragment's layout.
		 */
		public void stopAnimation(){
			_animationSet.cancel();
			_circleAnimationSet.cancel();
			_bubbleImage.clearAnimation();
			_circleImage.clearAnimation();
			
			_bubbleImage.setVisibility(View.INVISIBLE);
			_circleImage.setVisibility(View.INVISIBLE);
			
			_backgroundLayout.removeView(_bubbleImage);
			_backgroundLayout.removeView(_circleImage);
		}
		
		/**
		 * The dot's set, which the fragment compares against in its animation callbacks.
		 */
		public Animation getAnimation(){
			return _animationSet;
		}
		
		public ImageView getImageView(){
			return _bubbleImage;
		}
		
		public ImageView getCircleImageView(){
			return _circleImage;
		}
		
		/**
		 * Bitmap side in dp; getBubble also uses half of it as the radius of the exclusion box.
		 */
		public int getImageSize(){
			return 100;
		}
		
	}
}
