/*
 * The adapter reads the checkpointDetails field on every call, so replacing the field and calling
 * refreshScreen is enough to update the list. Each row shows read news in grey and unread news in
 * bold dark text, with the read state looked up in theContent by news id. Tapping a row opens the
 * news details through the activity and redraws the list. Titles and texts are rendered from HTML,
 * with embedded images replaced by a zero-size drawable.
 */
package pl.gov.tornetix.pages;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.CheckpointDetails;
import pl.gov.tornetix.model.News;

/**
 * Lists the news of one checkpoint. Details come in the arguments as JSON and are replaced by
 * the CHECKPOINT_DETAILS_CHANGED subpage event.
 */
public class SubpageMessages extends AbstractFragment {

	private static final String TAG = "SubpageMessages";

	private TextView listViewEmpty;
	private CheckpointDetails checkpointDetails;

	private View progressView;
	
	
	private MessagesAdapter listViewAdapter;
	
	public static SubpageMessages newInstance(String checkpointId, CheckpointDetails checkpointDetails)
	{
		SubpageMessages subpageMessages = new SubpageMessages();
		
		Bundle arguments = new Bundle();
		arguments.putString("checkpointId", checkpointId);

		if(checkpointDetails!=null)
		{
			// The details travel as a Gson JSON string and are decoded in onCreate; when they are
			// null the key is left out and the field stays null.
			arguments.putString("checkpointDetails", TheApplication.getGson().toJson(checkpointDetails));
		}

		subpageMessages.setArguments(arguments);

		return subpageMessages;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

	    if(arguments.containsKey("checkpointDetails"))
	    {
	    	checkpointDetails = TheApplication.getGson().fromJson(arguments.getString("checkpointDetails"), CheckpointDetails.class);
	    }

	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View rootView = inflater.inflate(R.layout.subpage_messages, container, false);

	    ListView listView = (ListView)rootView.findViewById(R.id.subpage_messages_listview);
		listViewEmpty = (TextView)rootView.findViewById(R.id.subpage_messages_empty);

	    listView.setAdapter(listViewAdapter = new MessagesAdapter());
	    listView.setItemsCanFocus(true);
	    
	    progressView = rootView.findViewById(R.id.subpage_messages_progress);

	    // Shows the details from the arguments at once; if there are none, the progress view stays
	    // visible until the event arrives.
	    refreshScreen();
	    
	    return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// These references are cleared so that a refreshScreen after the view is gone skips the
		// visibility updates.
		listViewEmpty = null;
		progressView = null;
	}

	
	public void onEvent(CheckpointDetailsPage.SubpageEvent subpageEvent)
	{
		int type = subpageEvent.getType();
		Object tag = subpageEvent.getTag();
		
		if(type == CheckpointDetailsPage.SubpageEvent.CHECKPOINT_DETAILS_CHANGED)
		{
			// The event must carry a CheckpointDetails tag, or the cast throws.
			checkpointDetails = (CheckpointDetails) tag;
			
			refreshScreen();
		}
	}
	
	@Override
	public String getName() {
		return TAG;
	}

	
	@Override
	public void refreshScreen()
	{
		// With no details yet, the list is left alone and the progress indicator keeps showing.
		if(checkpointDetails==null) return;
		
	    listViewAdapter.notifyDataSetChanged();
	    
	    // listViewEmpty is used only inside this check, because it is cleared together with
	    // progressView in onDestroyView.
	    if(progressView!=null)
	    {
		    progressView.setVisibility(View.GONE);
		    
		    listViewEmpty.setVisibility(listViewAdapter.getCount()==0 ? View.VISIBLE : View.GONE);
	    }
	}

	@Override
	public boolean onTopBarClick(View v){
		
		return false;
	}
	
	public class MessagesAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// A missing details object or news list counts as zero rows, which makes refreshScreen
			// show the empty label.
			if(checkpointDetails==null || checkpointDetails.getNews()==null)
			{
				return 0;
			}
			return checkpointDetails.getNews().size();
		}

		@Override
		public News getItem(int position) {
			// The list view asks only for positions below getCount, so the news list is non-null
			// here.
			return checkpointDetails.getNews().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			
			// A recycled row is reused as it is; its child views are looked up again on each bind.
			if(convertView==null)
			{
				LayoutInflater inflater = LayoutInflater.from(theActivity);
				convertView = inflater.inflate(R.layout.view_listitem_message, arg2, false);
			}
			
			TextView title = (TextView) convertView.findViewById(R.id.message_item_title);
			TextView date = (TextView) convertView.findViewById(R.id.message_item_date);
			TextView lead = (TextView) convertView.findViewById(R.id.message_item_lead);
			ImageView icon = (ImageView) convertView.findViewById(R.id.message_item_icon);
			
			final News news = getItem(position);
			
			// The listener is set again on every bind, so a recycled row opens the news it
			// currently shows; the redraw afterwards picks up any read-state change.
			convertView.setOnClickListener(v -> {
				theActivity.showNewsDetails(news, false);
				listViewAdapter.notifyDataSetChanged();
			});
			
			title.setText(Html.fromHtml(news.getTitle(), new IgnoreBitmapGetter(), null));
			date.setText(news.getDateFormatted());
			lead.setText(Html.fromHtml(news.getText(), new IgnoreBitmapGetter(), null));

			boolean messageRead = theContent.isMessageRead(news.getId());
			
			title.setTypeface(messageRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
			title.setTextColor(getResources().getColor(messageRead ? R.color.label_text_color : R.color.messages_title));
			date.setTextColor(getResources().getColor(messageRead ? R.color.label_text_color : android.R.color.black));
			lead.setTextColor(getResources().getColor(messageRead ? R.color.label_text_color : android.R.color.black));
			icon.setImageResource(messageRead ? R.drawable.komunikaty_ico_gray : R.drawable.komunikaty_ico);
			
			// Stores the shown News on the row under TAG_RELATED_OBJECT.
			convertView.setTag(R.id.TAG_RELATED_OBJECT, news);
			
			return convertView;
		}
	}

	// Replaces images embedded in the HTML with an empty drawable
	public class IgnoreBitmapGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			// Zero bounds make the embedded image take up no space in the rendered text.
			Drawable transparentDrawable = theApp.getResources().getDrawable(android.R.color.transparent);
			transparentDrawable.setBounds(0, 0, 0, 0); 
			return transparentDrawable;
		}
	}

}
