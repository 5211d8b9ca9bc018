/*
 * Shows the help and about screen, themed from the saved skin and the app type, with a version
 * line, HTML link rows and two actions. Tapping the issue row logs device build details and asks
 * for confirmation. On confirmation, a worker thread asks TMNetworkManager for a log request
 * carrying the attachment logs and the user name, with this activity as the callback; onSuccess
 * and onFailure show a toast only for the request held in sendLog. Tapping contact us opens a mail
 * chooser prefilled with the user's profile details. The do-not-sell row is rebuilt in every
 * onResume, so it shows the value that DoNotSellMyDataActivity may have changed.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.doNotSellMyData.DoNotSellMyDataActivity;
import com.tm.mms.TeleMessageClientApp.ui.doNotSellMyData.DoNotSellMyDataUtils;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

public class AboutActivity extends ActivityBase implements ITMRequest
{
	private TextView		version;
	private TextView		doNotSell;
	private TextView		policy;
	private TextView		terms;
	private TextView		center;
	private TextView		q_a;
	/**
	 * Latest log-upload request. The callbacks compare against it by identity, so results of any
	 * other request show no toast.
	 */
	TMRequest				sendLog;
	
	protected GoogleAnalyticsTracker	tracker;
	
	/**
	 * Built with no arguments, so it is bound to the looper of the thread that creates the
	 * activity.
	 */
	protected Handler	mHandler	= new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The style is looked up by name as "AndroidTheme.<skin>.<flavor>"; for skin "A" and
		// flavor "B" that is AndroidTheme.A.B. getIdentifier returns 0 when no such style exists.
		String skinPref = PrefManager.getSkinPref(this);
		String flavor = CommonUtils.getAppType(this);
		setTheme(getResources().getIdentifier("AndroidTheme." + skinPref + "." + flavor,
																											"style",
																											getPackageName()));
		
		// setTheme has already run, so the views inflated here pick up the chosen style.
		setContentView(R.layout.about_activity);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// Any failure while setting up the action bar is only printed, so initResources and the
		// analytics setup still run.
		try
		{
			handleActionBar();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		initResources();
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		tracker.startNewSession("UA-XXXXXXXX-X", this);
		tracker.trackPageView("/About_activity");
	}
	
	/**
	 * Returns true for every item, so each selection is consumed; only home acts, as back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				break;
			}
		}
		return true;
	}
	
	private LinearLayout	issueR;
	private LinearLayout	contactUs;
	
	private void initResources()
	{
		version = (TextView) findViewById(R.id.version);
		doNotSell = (TextView) findViewById(R.id.do_not_sell);
		policy = (TextView) findViewById(R.id.privacy_policy);
		terms = (TextView) findViewById(R.id.terms);
		center = (TextView) findViewById(R.id.privacy_center);
		q_a = (TextView) findViewById(R.id.q_a);
		
		// The label text and the version string are joined with one space.
		version.setText(getString(R.string.version) + " " + CommonUtils.getVersionString(this));
		// Sets the row's visibility only; its HTML text is set a few lines below.
		setQ_a();
		setString(policy, R.string.privacy_policy_about, null);
		setString(terms, R.string.terms_about, null);
		setString(center, R.string.privacy_center_about, null);
		setString(q_a, R.string.q_a, null);
		setDoNotSell();
		
		issueR = (LinearLayout) findViewById(R.id.issue_wrapp);
		issueR.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Build details are written to the log on every tap, between marker lines, before
				// the confirmation dialog appears.
				Log.i("*****", "****************");
				Log.i("*****", "****************");
				Log.d("DEVICE", "Build.MANUFACTURER :" + Build.MANUFACTURER);
				Log.d("DEVICE", "Build.MODEL :" + Build.MODEL);
				Log.d("DEVICE", "Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
				Log.d("DEVICE", "Build.VERSION.BASE_OS :" + Build.VERSION.BASE_OS);
				Log.d("DEVICE", "Build.VERSION.CODENAME :" + Build.VERSION.CODENAME);
				Log.d("DEVICE", "Build.VERSION.RELEASE :" + Build.VERSION.RELEASE);
				Log.d("DEVICE", "Build.DEVICE :" + Build.DEVICE);
				Log.i("*****", "****************");
				Log.i("*****", "****************");
				tracker.trackEvent("AboutActivity", "Issue report click", "", -1);
				StringBuilder lognew = new StringBuilder(Log.getLogFileAsString());
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(AboutActivity.this);
				dialog.setTitle(R.string.issue_report_list_title);
				LayoutInflater inflater = getLayoutInflater();
				View logView = inflater.inflate(R.layout.issue_report_layout, null);
				dialog.setView(logView);
				TextView txt = (TextView) logView.findViewById(R.id.text);
				TextView txtMsg = (TextView) logView.findViewById(R.id.title);
				// The shared dialog layout has a body text view and a title view; the body is
				// hidden and the question goes in the title.
				txt.setVisibility(View.GONE);
				txtMsg.setText(getString(R.string.issue_report_list_summery) + "?");
				SpannableString ss = new SpannableString(Html.fromHtml(getString(R.string.view_log)));
				dialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// The toast is shown on the UI thread at once; building the request,
						// including gathering the attachment logs, runs on a separate thread.
						CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(),
																				null,
																				R.string.log_report_prepare);
						Thread send = new Thread(new Runnable()
						{
							
							@Override
							public void run()
							{
								// The returned request is stored so that onSuccess and onFailure
								// can tell it apart from other requests reported to this activity.
								sendLog = TMNetworkManager.getInstance()
																				.getLogRequest(	getApplicationContext(),
																												AboutActivity.this,
																												Log.getAttachmentsLog(null,TMCredentialsStore.getInstance().
														                userName(AboutActivity.this)));
							}
						});
						send.start();
					}
				});
				dialog.setNegativeButton(R.string.no, null);
				IdleTimeManager.getInstance().setDialogCallback(dialog.show());
			}
		});
		contactUs = (LinearLayout) findViewById(R.id.contact_us_wrapp);
		contactUs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// MEDIA_SHARED means external storage is shared over USB mass storage; the user is
				// asked to unmount and nothing else happens.
				String artemus = Environment.getExternalStorageState();
				if (Environment.MEDIA_SHARED.equals(artemus))
				{
					CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(),
																				null,
																				R.string.please_unmount);
					return;
				}
				// The progress dialog is indeterminate and can't be dismissed by the user; only
				// onPostExecute or onCancelled closes it.
				final ProgressDialog dialog = new ProgressDialog(AboutActivity.this);
				dialog.setMessage(AboutActivity.this.getString(R.string.progress_dialog_msg));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						dialog.show();
					}
					
					@Override
					protected Void doInBackground(Void... voids)
					{
						// There is one recipient, the support address. The type message/rfc822
						// limits the chooser to mail apps. The body has one "Label: value" line
						// per profile field, each ending in a newline.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(	android.content.Intent.EXTRA_EMAIL,
																	new String[] { AboutActivity.this.getString(R.string.support_email) });
						emailIntent.putExtra(	android.content.Intent.EXTRA_SUBJECT,
																	AboutActivity.this.getString(R.string.contact_us_email_subject));
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(	android.content.Intent.EXTRA_TEXT,
																	"First Name: " +
																					CommonUtils.getMyFirstName() +
																					'\n' +
																					"Last Name: " +
																					CommonUtils.getMyLastName() +
																					'\n' + "Email: " +
																					CommonUtils.getMyEmail() +
																					'\n' + "Phone number: " +
																					CommonUtils.getMyNum() + '\n' +
																					"App version: " +
																					CommonUtils.getAppVersionName(AboutActivity.this) +
																					'\n');
						// The chooser is started with request code 22.
						AboutActivity.this.startActivityForResult(Intent.createChooser(	emailIntent,
																																						"Send Mail"),
																											22);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void voids)
					{
						super.onPostExecute(voids);
						dialog.dismiss();
					}
					
					@Override
					protected void onCancelled()
					{
						// Besides closing the progress dialog, a cancellation shows the same
						// unmount toast as the storage check.
						super.onCancelled();
						dialog.dismiss();
						CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(),
																					null,
																					R.string.please_unmount);
						
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Shows the question-and-answer row only when the flavor config says a token is used.
	 */
	private void setQ_a()
	{
		if (FlavorConfig.instance().useToken())
		{
			q_a.setVisibility(View.VISIBLE);
		}
		else
		{
			q_a.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * When the flavor flag is off, both the do-not-sell row and the privacy center row are hidden.
	 * Otherwise the row reads "<title> Allow" or "<title> Don't allow", following the stored
	 * preference. Colour, bold and underline cover only the title: for an 11-character title they
	 * span indices 0 to 11, and the appended status stays plain.
	 */
	private void setDoNotSell()
	{
		if (!FlavorConfig.instance().showDNSforTmobile())
		{
			doNotSell.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		else
		{
			String status = getString(R.string.do_not_sell);
			// A stored true means the user chose not to allow the sale, so " Don't allow" is
			// appended.
			if (DoNotSellMyDataUtils.INSTANCE.getDoNotSellMyData(getApplicationContext()))
			{
				status += " Don't allow";
			}
			else
			{
				status += " Allow";
			}
			Spannable spannable = new SpannableString(status);
			int color = getResources().getColor(R.color.link_color);
			int title_length = getString(R.string.do_not_sell).length();
			spannable.setSpan(new ForegroundColorSpan(color),
												0,
												title_length,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new StyleSpan(Typeface.BOLD),
												0,
												title_length,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new UnderlineSpan(),
												0,
												title_length,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			doNotSell.setText(spannable, TextView.BufferType.SPANNABLE);
			doNotSell.setClickable(true);
			// setOnClickListener replaces any earlier listener, so calling this again from
			// onResume leaves one handler.
			doNotSell.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(AboutActivity.this, DoNotSellMyDataActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setDoNotSell();
	}

	/**
	 * Uses the string resource when id is above 0 and the raw str otherwise. The text is parsed as
	 * HTML, and LinkMovementMethod makes its links tappable.
	 */
	private void setString(TextView tv, int id, String str)
	{
		tv.setText(Html.fromHtml(id > 0 ? getString(id) : str));
		tv.setLinkTextColor(getResources().getColorStateList(R.color.link_color));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void handleActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pref_category_help);
		// Besides turning on the up arrow and the help title, this tints the back arrow black.
		changeBackButtonColor("#000000");
	}
	
	/**
	 * Copies the displayed text and swaps each URLSpan for a URLSpanNoUnderline with the same URL
	 * and range, then sets the copy back on the view.
	 */
	protected void stripUnderlines(TextView textView)
	{// remove underline from link
		Spannable s = new SpannableString(textView.getText());
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans)
		{
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}
	
	/**
	 * Keeps URLSpan's link colour and click handling; underlining is switched off after the base
	 * class sets up the paint.
	 */
	protected class URLSpanNoUnderline extends URLSpan
	{
		public URLSpanNoUnderline(String url)
		{
			super(url);
		}
		
		@Override
		public void updateDrawState(TextPaint ds)
		{
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	private final String	LOG_NAME	= "log.zip";
	/**
	 * Shows the sent toast only when the finished request is the stored log upload.
	 */
	@Override
	public void onSuccess(TMRequest request, Object response)
	{
		if(request==sendLog){
			CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(),
					null,
					R.string.log_report_sent);
		}
	}

	/**
	 * Shows the failure toast only for the stored log upload.
	 */
	@Override
	public void onFailure(TMRequest request, Object response)
	{
		if(request==sendLog){
		CommonUtils.makeToast(TeleMessageAppBase.getTeleMessageAppContext(), null, R.string.log_report_failed);
		}
	}
}
