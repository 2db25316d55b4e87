/*
 * Reads the photo and its comments from the launching intent and titles the screen with the
 * photo's title, or with the generic comments string when there is no photo or no title. Each
 * comment becomes a two-line row: who wrote it and when, then its text. An empty or missing
 * comments extra leaves the list empty, so the empty view shows instead.
 */
package com.bravazo.dropfolio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.dropfolio.data.SnapComment;
import com.bravazo.dropfolio.data.SnapImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the comments of a photo (extras "comments" SnapComment[], "account", "album", "image"):
 * who wrote each and when, then its text.
 */
public class CommentsActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		SDKHelper.homeUp(this);

		SnapImage image = (SnapImage) getIntent().getSerializableExtra("image");
		setTitle(image != null && image.get("title") != null ? (String) image.get("title") : getString(R.string.comments));

		final List<SnapComment> comments = new ArrayList<SnapComment>();
		Object extra = getIntent().getSerializableExtra("comments");
		// A SnapComment[] extra passes this test because Java arrays are covariant; null or any
		// other type skips the loop and leaves the list empty.
		if (extra instanceof Object[])
		{
			for (Object comment : (Object[]) extra)
				comments.add((SnapComment) comment);
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(new ArrayAdapter<SnapComment>(this, android.R.layout.simple_list_item_2, android.R.id.text1, comments)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The base adapter recycles convertView and fills text1 from toString; both lines
				// are overwritten below.
				View v = super.getView(position, convertView, parent);
				SnapComment comment = comments.get(position);
				String who = comment.m_user != null ? comment.m_user : "";
				// With user "U" and date "D" the first line reads "U · D"; with only a date it is
				// "D"; with neither it is empty.
				if (comment.m_date != null)
					who = who.length() > 0 ? who + " · " + comment.m_date : comment.m_date;
				((TextView) v.findViewById(android.R.id.text1)).setText(who);
				((TextView) v.findViewById(android.R.id.text2)).setText(comment.m_text);
				return v;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
