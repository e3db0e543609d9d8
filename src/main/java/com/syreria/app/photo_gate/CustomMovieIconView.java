/*
 * An ImageView that, when dispMovieIcon is called, replaces whatever it shows with the
 * R.drawable.movieicon resource; otherwise it acts as a plain ImageView.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
//				－ カスタムアイコンビュー －
//－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
public class CustomMovieIconView extends ImageView
{
	private final int MOVIE_ICON = R.drawable.movieicon;

	// －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	// 		   コンストラクタ
	// －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	public CustomMovieIconView(Context context)
	{
		super(context);
	}

	public CustomMovieIconView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomMovieIconView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// 動画アイコンを表示
	public void dispMovieIcon(){
		// Clearing the drawable first drops any earlier image before the icon resource is loaded.
		setImageDrawable(null);
		setImageResource(MOVIE_ICON);
	}
}
