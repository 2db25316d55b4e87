/*
 * Shows usage statistics handed over in the launching Intent. It reads a serialized SmugStatistics
 * from the "stats" extra, looks up the layout's text views, and writes each counter as decimal
 * text. The date shown is the current month and year, not a date carried by the statistics.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bravazo.dropfolio.data.SmugStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsActivity extends Activity
{  	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.stats);
        // The caller must put a SmugStatistics under "stats"; if it is absent the cast yields null
        // and the first field read below throws.
        SmugStatistics stats = (SmugStatistics)getIntent().getSerializableExtra("stats");
        
        
		TextView dateView = (TextView)findViewById(R.id.date);
		TextView bytesView = (TextView)findViewById(R.id.bytes);
		TextView hitsView = (TextView)findViewById(R.id.hits);
		TextView smallView = (TextView)findViewById(R.id.small);
		TextView mediumView = (TextView)findViewById(R.id.medium);
		TextView largeView = (TextView)findViewById(R.id.large);
		TextView xlargeView = (TextView)findViewById(R.id.xlarge);
		TextView x2largeView = (TextView)findViewById(R.id.x2large);
		TextView x3largeView = (TextView)findViewById(R.id.x3large);
		TextView originalView = (TextView)findViewById(R.id.original);
		Date date = new Date();
        // The pattern is the two-digit month, a dash and the four-digit year, taken from the
        // device clock at creation.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-yyyy");
        dateView.setText(formatter.format(date));
        
        // Counters start at -1 in SmugStatistics, so an unfilled value appears as "-1"; the video
        // counters are not displayed.
        bytesView.setText(""+stats.m_bytes);
        hitsView.setText(""+stats.m_hits);
        smallView.setText(""+stats.m_small);
        mediumView.setText(""+stats.m_medium);
        largeView.setText(""+stats.m_large);
        xlargeView.setText(""+stats.m_XLarge);
        x2largeView.setText(""+stats.m_X2Large);
        x3largeView.setText(""+stats.m_X3Large);
        originalView.setText(""+stats.m_original);
	}
}
