/*
 * Shows one news item in full: its title, its formatted date and an HTML body with links and
 * inline images. newInstance serialises the News to JSON in the arguments, onCreate parses it
 * back, and refreshScreen fills the views that onCreateView created. Inline images load
 * asynchronously. The image getter gives Html.fromHtml an empty placeholder at once, then fills
 * and sizes it when the bitmap arrives. It then resets the text so the layout takes up the new
 * size.
 */
package pl.gov.tornetix.pages;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.News;
import pl.evtario.lib.CustomLinkMovementMethod;
import pl.evtario.lib.EasyTask;

public class MessageFullPage extends AbstractFragment 
{
	public static final String TAG = "MessageFullPage";
	
	public static MessageFullPage newInstance(News news,boolean showDefaultTitle) {
		MessageFullPage page = new MessageFullPage();
		Bundle args = new Bundle();
		// Stored as JSON so the item travels in the fragment arguments as a plain string.
		args.putString("news", TheApplication.getGson().toJson(news));
		args.putBoolean("showDefaultTitle", showDefaultTitle);
		
		page.setArguments(args);
		
		return page;
	}
	/**
	 * When true the top bar shows the generic message title; otherwise its icons are hidden.
	 */
	private boolean showDefaultTitle;
	// UI
	private View rootView;
	private TextView titleView;
	private TextView dateView;
	private TextView fullMessageView;	
	
	// Data
	private News news;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		news = gson.fromJson(getArguments().getString("news"), News.class);
		showDefaultTitle = getArguments().getBoolean("showDefaultTitle",false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.page_message_full, container, false);
		titleView =  (TextView)rootView.findViewById(R.id.message_item_title);
		dateView = (TextView)rootView.findViewById(R.id.message_item_date);
		fullMessageView = (TextView)rootView.findViewById(R.id.message_item_lead);
		// Lifts any line limit set by the layout so the whole body is visible.
		fullMessageView.setMaxLines(Integer.MAX_VALUE);
		fullMessageView.setMovementMethod(new CustomLinkMovementMethod(theActivity));
		
		// The views must exist before refreshScreen runs, because it writes straight into them.
		refreshScreen();
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(showDefaultTitle) theActivity.setTopBarStartTitle(getResources().getString(R.string.message));
		else
			theActivity.setTopBarHideIcons();
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public boolean onTopBarClick(View v) {
		return false;
	}

	@Override
	public void refreshScreen() {
		titleView.setText(Html.fromHtml(news.getTitle()));
		dateView.setText(news.getDateFormatted());
		fullMessageView.setText(Html.fromHtml(news.getText(),  new PicassoImageGetter(fullMessageView,theApp.getResources(), Picasso.get()), null));
	}
	
	/**
	 * A drawable with no bitmap of its own: it draws the wrapped drawable once one is set, and
	 * nothing before that.
	 */
	public static class BitmapDrawablePlaceHolder extends BitmapDrawable {

	    protected Drawable drawable;

	    public BitmapDrawablePlaceHolder(Resources res) {
	        super(res, (Bitmap) null);
	    }

	    @Override
	    public void draw(final Canvas canvas) {
	        if (drawable != null) {
	            drawable.draw(canvas);
	        }
	    }

	    public void setDrawable(Drawable drawable) {
	        this.drawable = drawable;
	    }
	}
	/**
	 * Supplies a drawable for each image source in the body and starts a separate load for each
	 * one.
	 */
	public class PicassoImageGetter implements Html.ImageGetter {

	    final TextView textView;
	    final Resources resources;
	    final Picasso pablo;

	    public PicassoImageGetter(final TextView target, final Resources res, final Picasso pablo) {
	        textView = target;
	        resources = res;
	        this.pablo = pablo;
	    }

	    @Override
	    public Drawable getDrawable(String source) {
	        final BitmapDrawablePlaceHolder result = new BitmapDrawablePlaceHolder(resources);

			 new EasyTask() {

				private Bitmap bmp;

				@Override
				protected final Void doInBackground(Void... params) {
					
					try {
						// Picasso's get() blocks until the bitmap is loaded; a failure is printed
						// and leaves bmp null.
						bmp =  pablo.load(source).get();

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					// An image that could not be loaded leaves the placeholder empty.
					if (bmp == null) {
						return;
					}
					try {
						final BitmapDrawable bmpdrawble =  (new BitmapDrawable(resources, bmp));
						// Scales the image to the text area width while keeping its aspect ratio:
						// a 400x200 bitmap in a 720px view with 20px padding on each side becomes
						// 680 wide and 200*680/400 = 340 high.
						int mDrawableWidth = (textView.getWidth()- textView.getPaddingLeft()- textView.getPaddingRight());
						int mDrawableHeight = (bmpdrawble.getIntrinsicHeight() * mDrawableWidth / bmpdrawble.getIntrinsicWidth());

						bmpdrawble.setBounds(0, 0, mDrawableWidth, mDrawableHeight);

						result.setDrawable(bmpdrawble);
						// The placeholder gets the same bounds as the inner drawable; otherwise
						// the text keeps the zero-size slot it was first laid out with.
						result.setBounds(0, 0, mDrawableWidth, mDrawableHeight);
						// Setting the same text again makes the TextView lay out anew with the
						// resized image.
						textView.setText(textView.getText());
						
					} catch (Exception e) {
						

					}
				}

			}.safeExecute();
	        
	        // Returned before loading finishes, so the text first shows an empty image slot.
	        return result;
	    }


	}
}
