/*
 * Converts PSP disc images between ISO and CSO form on a background thread and can launch the
 * result in PPSSPP. Nearly all state is static, so it outlives activity recreation. The first
 * created instance starts a handler loop that runs every 16 ms for the rest of the process. Each
 * tick, the loop swaps the portrait and landscape layouts when needed, calls Converter.refresh,
 * renders the state text and progress bar, and posts notifications. Calls must come in order:
 * setInput fixes in_ and out_, startConvert creates a Converter, and then only the loop's refresh
 * calls move it on through the ad wait, file loading, the thread start and end().
 */
package com.alvator.android.ciso;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MainActivity extends AppCompatActivity {
	/**
	 * Set false by "Remind later"; being static, it holds until the process restarts.
	 */
	private static boolean canRateInInstance = true;
	private static String contentTitle = "";
	private static final String tips = "ISO \u2013 fastest to play, but file is large\nCSO \u2013 can play, file is small";
	/**
	 * Bound to the looper of the thread that initialises this class; the refresh loop and all its
	 * view updates run on it.
	 */
	private static Handler handler=new Handler(Looper.myLooper());
	private static boolean isLandscape = false;
	/**
	 * Progress bar maximum: a sector count during conversion, 10000 during the ad wait; the loop
	 * shows -1 as an indeterminate bar.
	 */
	private static long max = 100;
	private static String notifText = "";
	/**
	 * Id of the next "Completed!" notification; it is incremented after each one so completions
	 * don't replace each other, while id 0 is the ongoing progress notification.
	 */
	private static int notifyID = 1;
	private static NotificationCompat.Builder mBuilder;
	private static NotificationManager mNotifyManager;
	private static Bitmap largeIcon;
	private static Bitmap dialogIcon;
	static File out_;
	private static Converter converter;
	private static ProgressBar pasek;
	private static SeekBar kompresja;
	private static RelativeLayout Landscape;
	private static RelativeLayout Portrait;
	private static CheckBox md5checkbox;
	private static CheckBox removecheckbox;
	private static TextView inputText;
	private static TextView outputText;
	private static TextView stateText;
	private static TextView progressText;
	private static View rootView;
	private static Button startbutt;
	/**
	 * Set by refresh when a conversion finishes; the loop consumes it to post exactly one
	 * completion notification.
	 */
	private static boolean showCompleted = false;
	private static boolean started=false;
	/**
	 * Last rendered status; it stays after converter is cleared, so the final statistics remain on
	 * screen.
	 */
	private static String text="";
	private static boolean isPro=false;
	static DataFile datafile;
	private static File in_;
	/**
	 * Progress position measured against max.
	 */
	private static long value=0l;
	public static MainActivity instance;
	/**
	 * Close closeable object, catching exception
	 * @param c object to close
	 */
	static void close(Closeable c)
	{
		// Every failure is ignored; a null argument throws NullPointerException inside the try, so
		// close(null) does nothing.
		try
		{
			c.close();
		}
		catch (Throwable t)
		{

		}
	}
	private static String format(long m,long s,long ms)
	{
		// Example: format(1,5,42) gives "1:05.042".
		return String.format(Locale.ENGLISH,"%d:%02d.%03d",m,s,ms);
	}
	private static String getTitle(File f)
	{
		// Drops the four-character extension, so "game.iso" gives "game"; endsWith is
		// case-sensitive, so "game.ISO" is returned unchanged.
		if (f.getName().endsWith(".cso") || f.getName().endsWith(".iso"))
			return f.getName().substring(0,f.getName().length()-4);
		else
			return f.getName();
	}
	/**
	 * Check version
	 */
	private void checkVersion()
	{
		String previousVersion=datafile.getVersion();
		String currentVersion="";
		boolean updatever=true;
		try
		{
			// If this fails, the exception text stands in for the version and updatever stays
			// false, so the dialog appears again on the next start.
			currentVersion=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		}
		catch (Throwable t)
		{
			currentVersion=""+t;
			updatever=false;
		}
		if (!currentVersion.equals(previousVersion)) {
			String message="";
			InputStreamReader reader=null;
			try
			{
				// Reads the whole changelog asset in 8192-character chunks; a read error keeps
				// whatever was read before it.
				char[] chars=new char[8192];
				reader=new InputStreamReader(getAssets().open("changelog"), Charset.forName("UTF-8"));
				while (true)
				{
					int l=reader.read(chars);
					if (l==-1)
						break;
					message+=new String(chars,0,l);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			close(reader);
			// A trailing newline would become a trailing <br> and an empty line.
			if (message.endsWith("\n"))
				message=message.substring(0,message.length()-1);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final View dialog = LayoutInflater.from(this).inflate(R.layout.changelog,null);
            TextView version=(TextView) dialog.findViewById(R.id.version);
            version.setText("Current version: "+currentVersion+"\nPrevious version: "+previousVersion);
            TextView changelog=(TextView) dialog.findViewById(R.id.changelog);
            // Html.fromHtml ignores raw newlines, so each one becomes <br>, and each "*" becomes a
            // bold bullet; "*Fix\n*New" becomes "<b>&bull;</b> Fix<br><b>&bull;</b> New".
            changelog.setText(Html.fromHtml(message.replace("*", "<b>&bull;</b> ").replace("\n", "<br>")));
            dialogBuilder.setView(dialog);
			dialogBuilder.setNeutralButton("Close", null);
			dialogBuilder.setTitle("CISO \u2013 Changelog");
			dialogIcon = BitmapFactory.decodeResource(this.getResources(),isPro?R.drawable.ciso_gold:R.drawable.ciso);
			dialogIcon = Bitmap.createScaledBitmap(dialogIcon,iconSize(),iconSize(),false);
			dialogBuilder.setIcon(new BitmapDrawable(dialogIcon));
            AlertDialog thisDialog=dialogBuilder.show();
            thisDialog.setView(dialog);
		    // The new version is stored only when it was read successfully.
		    if (updatever)
			{
			    datafile.version=currentVersion;
				datafile.save();
			}
		}
	}
	/**
	 * Convert 64 dp to pixels
	 * @return icon size
	 */
	private int iconSize()
	{
		// At density 2.0 this gives 128 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,64,getResources().getDisplayMetrics());
	}
	/**
	 * Redirects user to Google Play
	 */
	private void gotoShop()
	{
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		try
		{
			// The market: scheme needs a store app; without one, startActivity throws
			// ActivityNotFoundException and the catch retries with the web address.
			goToMarket.setData(Uri.parse("market://details?id="+getPackageName()));
			startActivity(goToMarket);
		}
		catch (Throwable t)
		{
			goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
			startActivity(goToMarket);
		}
	}
	/**
	 * Set icon in toolbar on Android API >= 14, used in PRO Version
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setIcon()
	{
		try
		{
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				getActionBar().setIcon(R.drawable.ciso_gold);
		}
		catch (Throwable t)
		{

		}
	}
	/**
	 * Check if PRO is installed
	 * @return true if PRO installed
	 */
	private boolean hasPro()
	{
		try
		{
			// getInstallerPackageName throws IllegalArgumentException for a package that is not
			// installed, so reaching the return means it is present; the installer name itself is
			// ignored.
			getPackageManager().getInstallerPackageName("com.alvator.android.ciso_pro");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	/**
	 * Load PPSSPP Buttons
	 * @param rootView root view
	 */
	private void loadPPSSPP(View rootView)
	{
		Button button2=(Button) rootView.findViewById(R.id.convertButton2);
		Button button3=(Button) rootView.findViewById(R.id.convertButton3);
		Intent goldIntent = getPackageManager().getLaunchIntentForPackage("org.ppsspp.ppssppgold");
		// Exactly one of the two buttons is visible, chosen by whether a launch intent exists for
		// the gold package.
		if (goldIntent!=null)
		{
			button2.setVisibility(View.GONE);
			button3.setVisibility(View.VISIBLE);
		}
		else
		{
			button2.setVisibility(View.VISIBLE);
			button3.setVisibility(View.GONE);
		}
	}
	@Override
	public void onBackPressed()
	{
		 // The task goes to the background instead of finishing, so the activity and any running
		 // conversion stay alive.
		 moveTaskToBack(false);
		 moveTaskToBack(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("CISO - CSO2ISO and ISO2CSO");
		instance=this;
		// PRO needs both the installed key package and CISO.isValidProVersion; a failed check
		// shows the license dialog and falls back to the free mode.
		isPro=hasPro();
		if (isPro)
		{
			if (!CISO.isValidProVersion())
			{
				request("License failed!","Please uninstall CISO Key and download from Google Play Store.");
				isPro=false;
			}
		}
		if (isPro)
			setIcon();
		// Loaded once per process; later instances only rebind its context.
		if (datafile==null)
			datafile=DataFile.load(this);
		else
			datafile.context=this;
		// Each activity inflates its own layouts: old views would still call the finished activity.
		Portrait=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.convert,null);
		Landscape=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.landspace,null);
		// The flag and the views are static, so a recreated activity returns early, which keeps a
		// single refresh loop running for the whole process; the loop carries the fields over.
		if (started)
		{
			setContentView(isLandscape?Landscape:Portrait);
			// The banner is reloaded for each new activity.
			AdManager.loadBannerAd(this);
			return;
		}
		else
		{
			started=true;
		}
		setContentView(Portrait);
		AdManager.loadBannerAd(this);
		// rootView is already set by setContentView, so the version dialog and reloadIds can run.
		checkVersion();
        reloadIds();
		mNotifyManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		largeIcon = BitmapFactory.decodeResource(this.getResources(),isPro?R.drawable.ciso_gold:R.drawable.ciso);
		Resources res=this.getResources();
		int height=(int)res.getDimension(android.R.dimen.notification_large_icon_height);
		int width=(int)res.getDimension(android.R.dimen.notification_large_icon_width);
		// Scaled to the platform's notification large-icon size.
		largeIcon=Bitmap.createScaledBitmap(largeIcon, width, height, false);
		mBuilder=new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(isPro?R.drawable.ciso_gold:R.drawable.ciso);
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setAutoCancel(false);
		// Ongoing so the progress notification can't be swiped away; the loop clears this flag
		// once no conversion runs.
		mBuilder.setOngoing(true);
		// The closure uses instance, the newest activity, for layouts and banners, but
		// MainActivity.this, the first activity, as the context of the completion notification.
		handler.postDelayed(new Runnable() {
				private NotificationCompat.Builder mCompletedBuilder;
				private long lastSetted=0;
				private String lastText;
				private boolean lastShowed=false;
				private PendingIntent mLaunchPendingIntent;

				{
					Intent launchIntent=new Intent(getApplicationContext(),MainActivity.class);
					launchIntent.setAction(Intent.ACTION_MAIN);
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which
					// brings the app up as from the launcher.
					mLaunchPendingIntent=PendingIntent.getActivity(getApplicationContext(),0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				}
				@Override
				public void run() {
					boolean lands=false;
					// Orientation comes from the measured root size; before layout the size is 0,
					// so the previous value is kept.
					if (rootView.getHeight()>0 && rootView.getWidth()>0)
					{
						lands=rootView.getHeight()<rootView.getWidth();
					}
					else
					{
						lands=isLandscape;
					}
					// After a recreation, the fields still point at the finished activity's views.
					if (isLandscape!=lands || startbutt.getContext()!=instance)
					{
						isLandscape=lands;
						if (isLandscape)
							instance.setContentView(Landscape);
						else
							instance.setContentView(Portrait);
						// Widget state must be read from the old views before reloadIds points the
						// fields at the new root, because reloadIds also resets the seek bar to 8.
						boolean isEnabled=kompresja.isEnabled();
						String input=inputText.getText()+"";
						String butt=startbutt.getText()+"";
						String output=outputText.getText()+"";
						boolean checkMD5=md5checkbox.isChecked();
						boolean checkRemove=removecheckbox.isChecked();
						int prog=kompresja.getProgress();
						reloadIds();
						setEnabled(isEnabled);
						inputText.setText(input);
						outputText.setText(output);
						md5checkbox.setChecked(checkMD5);
						startbutt.setText(butt);
						removecheckbox.setChecked(checkRemove);
						kompresja.setProgress(prog);
						// Forces a redraw into the fresh views.
						lastText=null;
						AdManager.loadBannerAd(instance);
					}
					if (converter!=null)
					{
						converter.refresh();
					}
					// refresh may call end(), which clears converter, so it is checked again
					// before rendering.
					if (converter!=null)
					{
						notifText=converter.renderNotification();
						text=notifText+"\n"+converter.render();
					}
					// The seek bar's 0..8 is shown as level 1..9, the same value run() passes to
					// iso2cso.
					String newText="Compression level: "+(kompresja.getProgress()+1)+"\n\n"+tips+"\n\n"+text;
					if (!newText.equals(lastText))
					{
						if (max==-1)
						{
							pasek.setIndeterminate(true);
							progressText.setText("");
						}
						else
						{
							pasek.setMax((int)max);
							pasek.setProgress((int)value);
							// Example: value 500 of max 2000 gives "25.0%".
							progressText.setText(String.format(Locale.ENGLISH,"%.1f%%", 100.0*value/max));
						}
						stateText.setText(newText);
						lastText=newText;
					}
					// Notifications are rebuilt at most every 1.5 s; the collapsed text joins the
					// lines with ", ", and the big text keeps them separate.
					if (System.currentTimeMillis()-lastSetted>1500)
					{
						String[] lines=notifText.split("\n");
						String firstLine=lines[0];
						for (int i=1; i<lines.length; i++)
						{
							firstLine+=", "+lines[i];
						}
						mBuilder.setContentIntent(mLaunchPendingIntent).setContentTitle(contentTitle).setProgress((int)max,(int)value,max==-1).setContentText(firstLine).setStyle(new NotificationCompat.BigTextStyle().bigText(notifText));
						mBuilder.setOngoing(converter!=null);
						// While converting, every throttled tick posts. After the conversion ends,
						// one last non-ongoing post replaces the progress notification, because
						// lastShowed differs from the current state. Before any conversion,
						// nothing is posted.
						if (converter!=null)
							mNotifyManager.notify(0,mBuilder.build());
						else if (lastShowed!=(converter!=null))
							mNotifyManager.notify(0,mBuilder.build());
						lastShowed=converter!=null;
						lastSetted=System.currentTimeMillis();
					}
					if (showCompleted)
					{
						mCompletedBuilder=new NotificationCompat.Builder(MainActivity.this).setContentIntent(mLaunchPendingIntent).setSmallIcon(isPro?R.drawable.ciso_gold:R.drawable.ciso).setLargeIcon(largeIcon).setContentTitle("Completed!").setContentText(contentTitle);
						mNotifyManager.notify(notifyID++,mCompletedBuilder.build());
						showCompleted=false;
					}
					// Reschedules itself, so the loop never stops.
					handler.postDelayed(this,16);
				}
			},16);
	}
	private void open(File f)
	{
		// PPSSPP Gold is preferred; the free PPSSPP is tried only if Gold is missing.
		if (!openGold(f))
		{
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage("org.ppsspp.ppsspp");
			if (launchIntent == null)
			{
				Toast.makeText(this,"Install PPSSPP from Google Play Shop to play PSP Games.",Toast.LENGTH_LONG).show();
			}
			else
			{
				// The file path is passed in the package's Shortcuts extra.
				launchIntent.putExtra("org.ppsspp.ppsspp.Shortcuts", f.getAbsolutePath());
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchIntent);
			}
		}
	}
	private boolean openGold(File f)
	{
		Intent goldIntent = getPackageManager().getLaunchIntentForPackage("org.ppsspp.ppssppgold");
		if (goldIntent==null)
			return false;
		goldIntent.putExtra("org.ppsspp.ppssppgold.Shortcuts", f.getAbsolutePath());
		goldIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		goldIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(goldIntent);
		return true;
	}
	
	private void reloadIds()
	{
		// Looks up views in the current rootView, so it must follow setContentView.
		pasek=(ProgressBar) rootView.findViewById(R.id.postep);
		kompresja=(SeekBar) rootView.findViewById(R.id.levelcomp);
		md5checkbox=(CheckBox) rootView.findViewById(R.id.md5check);
		removecheckbox=(CheckBox) rootView.findViewById(R.id.removeinput);
		inputText=(TextView) rootView.findViewById(R.id.input);
		outputText=(TextView) rootView.findViewById(R.id.output);
		stateText=(TextView) rootView.findViewById(R.id.state);
		startbutt=(Button) rootView.findViewById(R.id.startbutt);
		progressText=(TextView) rootView.findViewById(R.id.posteptext);
		loadPPSSPP(rootView);
		// The range 0..8 maps to compression levels 1..9, with 9 as the default.
		kompresja.setMax(8);
		kompresja.setProgress(8);
	}
	private void request(String title, String message)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton("Go to Google Play Store", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gotoShop();
				}
			});
		dialogIcon = BitmapFactory.decodeResource(this.getResources(),isPro?R.drawable.ciso_gold:R.drawable.ciso);
		dialogIcon = Bitmap.createScaledBitmap(dialogIcon,iconSize(),iconSize(),false);
		dialogBuilder.setIcon(new BitmapDrawable(dialogIcon));
		dialogBuilder.setNegativeButton("Close", null);
		dialogBuilder.show();
	}
	/**
	 * Run as PPSSPP game (import as CSO or ISO)
	 * @param v
	 */
	public void runAsPpssppGame(View v)
	{
		Closeable toClose=null;
		try
		{
			// The output is probed as CSO first and launched if that works; otherwise the input is
			// tried as ISO, and the message lists both errors.
			toClose=new CSO(out_);
			close(toClose);
			open(out_);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			String e=""+t;
			try
			{
				toClose=new ISO(in_);
				close(toClose);
				open(in_);
			}
			catch (Throwable isoError)
			{
				isoError.printStackTrace();
				String message="Cannot open file:\n- as CSO: "+e+"\n- as ISO: "+isoError;
				close(toClose);
				Toast.makeText(this,message,Toast.LENGTH_LONG).show();
			}
		}
	}
	public void selectInput(View v)
	{
		// Pickers are blocked while a conversion runs, so in_ and out_ can't change under the
		// worker.
		if (converter==null)
			new FileSelector(this,false);
	}
	public void selectOutput(View v)
	{
		if (converter==null)
			new FileSelector(this,true);
	}
	@Override
    	public void setContentView(int layoutResID) {
        	// Routes through the View overload so rootView always tracks the shown layout.
        	setContentView(LayoutInflater.from(this).inflate(layoutResID,null));
    	}
	@Override
	public void setContentView(View v)
	{
		rootView=v;
		// Layouts are reused across orientation swaps and activities, and a view may have only one
		// parent, so it is detached first; otherwise adding it would throw IllegalStateException.
		if (v.getParent()!=null)
		{
			((ViewGroup) v.getParent()).removeView(v);
		}
		super.setContentView(v);
	}
	/**
	 * Enable/Disable some settings
	 * @param c true = enabled
	 */
	public void setEnabled(boolean c)
	{
		kompresja.setEnabled(c);
		md5checkbox.setEnabled(c);
	}
	/**
	 * Open file as ISO or CSO
	 * @param file
	 */
	public void setInput(File file)
	{
		Closeable cls=null;
		try
		{
			// The CSO constructor acts as a probe. On success, the output is an ISO in the same
			// folder, so "/sd/game.cso" gives "/sd/game.iso". Otherwise the ISO probe gives
			// "/sd/game.cso". If both probes fail, the previous in_ and out_ are kept.
			cls=new CSO(file);
			close(cls);
			in_=file;
			inputText.setText("Input (CSO): "+file.getAbsolutePath());
			out_=new File(file.getParentFile(),getTitle(file)+".iso");
			outputText.setText("Output (ISO): "+out_.getAbsolutePath());
			Toast.makeText(instance,"Imported as CSO file.",Toast.LENGTH_LONG).show();
		}
		catch (Throwable t)
		{
			close(cls);
			t.printStackTrace();
			String e=""+t;
			try
			{
				cls=new ISO(file);
				in_=file;
				close(cls);
				inputText.setText("Input (ISO): "+file.getAbsolutePath());
				out_=new File(file.getParentFile(),getTitle(file)+".cso");
				outputText.setText("Output (CSO): "+out_.getAbsolutePath());
				Toast.makeText(instance,"Imported as ISO file.",Toast.LENGTH_LONG).show();
			}
			catch (Throwable isoError)
			{
				close(cls);
				isoError.printStackTrace();
				String message="Cannot import file:\n- as CSO: "+e+"\n- as ISO: "+isoError;
				Toast.makeText(instance,message,Toast.LENGTH_LONG).show();
			}
		}

	}
	/**
	 * Show rate dialog
	 * @return true if the dialog was shown
	 */
	private boolean showRateDialog()
	{
		// Counted on every completed conversion. The dialog appears from the third one on, unless
		// the user has rated or declined, or chose "Remind later" in this process.
		datafile.converted++;
		datafile.save();
		if (!datafile.canRate || !canRateInInstance || datafile.converted<=2)return false;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// This getTitle() is the activity title set in onCreate, not the file-name helper.
		dialogBuilder.setTitle("Rate "+getTitle());
		dialogIcon = BitmapFactory.decodeResource(this.getResources(),isPro?R.drawable.ciso_gold:R.drawable.ciso);
		dialogIcon = Bitmap.createScaledBitmap(dialogIcon,iconSize(),iconSize(),false);
		dialogBuilder.setIcon(new BitmapDrawable(dialogIcon));
		dialogBuilder.setMessage("If you enjoy using "+getTitle()+", please take a moment to rate this app. It won't take more than minute. Thank you for your support!");
		dialogBuilder.setPositiveButton("Rate now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					datafile.canRate=false;
					datafile.save();
					gotoShop();
				}
			});
		dialogBuilder.setNeutralButton("Remind later", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface p1, int p2)
				{
					canRateInInstance=false;
				}
			});
		dialogBuilder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface p1, int p2)
				{
					datafile.canRate=false;
					datafile.save();
				}
			});
		dialogBuilder.show();
		return true;
	}
	public void startConvert(View v)
	{
		if (converter!=null)
		{
			// Only flags the request; the loop's next refresh calls end().
			converter.endPlease=true;
		}
		else if (in_==null)
		{
			Toast.makeText(this,"Please select input (ISO or CSO) file (click Select in Input).",Toast.LENGTH_LONG).show();
		}
		else if (out_==null)
		{
			Toast.makeText(this,"Please select output file (click Select in Output).",Toast.LENGTH_LONG).show();
		}
		else
		{
			setEnabled(false);
			startbutt.setText("Stop");
			// Construction doesn't start the thread; refresh loads the files and then calls
			// start().
			converter=new Converter();
		}
	}
	/**
	 * Class for convert files
	 */
	private class Converter extends Thread {
		/**
		 * JVM error
		 */
		private String jvmError;
		/**
		 * Error code, -1 means not exited
		 */
		private int errorCode=-1;
		/**
		 * Stop when true
		 */
		private boolean endPlease;
		/**
		 * Is input CSO file?
		 */
		private boolean isSourceCSO;
		/**
		 * Is ad completed?
		 */
		private boolean isAdCompleted=false;
		/**
		 * Is files loaded?
		 */
		private boolean isLoadedFiles=false;
		/**
		 * Mapping for progress
		 */
		private final TreeMap<String,String> keys=new TreeMap<String,String>();
		/**
		 * Construct converter
		 */
		public Converter(){
			super("Convert");
			// Decided once; when it is false, refreshAd holds the conversion for 10 s from
			// creation.
			canShowAd=AdManager.showAd();
		}
		/**
		 * Message to display when ad required
		 */
		private final String adWaitMessage="Can't load ads. Please wait ";
		/**
		 * Creation time, start of the ad wait
		 */
		private final long creationTime=SystemClock.elapsedRealtime();
		/**
		 * Notification text map
		 */
		private final TreeMap<String,String> notificationKeys=new TreeMap<String,String>();
		/**
		 * Progress
		 */
		private final ProgressClass progress=new ProgressClass();
		/**
		 * Remaining time
		 */
		private long remaining=0;
		/**
		 * Whether the rate dialog was shown at the end
		 */
		private boolean rateDialogShown=false;
		/**
		 * Convert start time
		 */
		private long startTime;
		/**
		 * Elapsed since convert begin
		 */
		private long elapsed=1;
		/**
		 * Ad message
		 */
		private String adMessage;
		/**
		 * Can display ads?
		 */
		private final boolean canShowAd;
		/**
		 * Complete
		 */
		private void end()
		{
			setEnabled(true);
			startbutt.setText("Start");
			// Clearing converter stops the loop from refreshing and rendering it, while the last
			// text stays on screen.
			converter=null;
			try
			{
				// The library checks for this before each block and ends the conversion.
				interrupt();
			}
			catch (Throwable t)
			{

			}
		}
		/**
		 * Load files
		 * @return false if failed
		 */
		private boolean loadFiles()
		{       
			// refresh calls this on every tick, so the flag makes the work run once per converter.
			if (isLoadedFiles)return true;
			isLoadedFiles=true;
			contentTitle=in_.getName()+" to "+out_.getName();
			Reader cls=null;
			try
			{       
				cls=new CSO(in_);
				// The probe result sets the direction run() takes.
				isSourceCSO=true;
			}
			catch (Throwable c)
			{
				close(cls);
				c.printStackTrace();
				String e=""+c;
				try
				{       
					cls=new ISO(in_);
				}
				catch (Throwable isoError)
				{
					close(cls);
					isoError.printStackTrace();
					jvmError="Cannot import file:\n- as CSO: "+e+"\n- as ISO: "+isoError;
					Toast.makeText(MainActivity.this,jvmError,Toast.LENGTH_LONG).show();
					// The next refresh calls end(); this tick stops here.
					endPlease=true;
					return false;
				}
			}
			max=cls.getNumSectors();
			// Sectors times sector size is the uncompressed size: for a CSO source that is the
			// output size, for an ISO source the input size. For example, 1000 sectors of 2048
			// bytes give "1.95 MB".
			String size=parseSize(cls.getNumSectors()*cls.getSectorSize());
			keys.put(isSourceCSO?"Output size":"Input size",size);
			if (isSourceCSO)
			{
				keys.put("Input size",parseSize(in_.length()));
			}
			close(cls);
			// The free mode limits the uncompressed size to 768 MiB (805306368 bytes) in either
			// direction.
			if (!isPro && max*cls.getSectorSize()>(768l*1024*1024))
			{
				text="Please buy Key to convert files greater than 768 MB without compression, this file has "+size+")";
				instance.request("CISO Key",text);
				end();
				return false;
			}
			// The thread starts only after every check, so run() sees isSourceCSO already set.
			start();
			return true;
		}
		/**
		 * Parse size to MB
		 * @param bytes size in bytes
		 * @return size in MB with 2 digits after comma
		 */
		private String parseSize(long bytes)
		{
			// bytes/1024 is an integer division made first, so anything below a KiB is dropped;
			// 1572864 bytes give "1.50 MB".
			return String.format(Locale.ENGLISH,"%.2f MB",bytes/1024/1024.0);
		}
		/**
		 * refresh status
		 */
		private void refresh()
		{
			// Checks run in order: a stop request, then the ad wait, then loading, then progress,
			// which reports true only once the thread has finished.
			if (endPlease)
			{
				end();
			}
			else if (refreshAd())
			{
				if (loadFiles())
				{
					if (refreshProgress())
					{
						showCompleted=true;
						// When the rate dialog isn't shown, AdManager.showAd is called instead;
						// endPlease makes the next tick call end().
						rateDialogShown=instance.showRateDialog();
						if (!rateDialogShown)
							AdManager.showAd();
						endPlease=true;
					}
				}
			}
		}
		/**
		 * Check if need to pause conversion because ad required
		 * @return true if ok
		 */
		private boolean refreshAd()
		{
			if (!isAdCompleted && !canShowAd)
			{
				// Time left of the 10 s wait: 3 s after creation, left is 7000 ms and the bar
				// shows 3000 of 10000.
				long left=10000-SystemClock.elapsedRealtime()+creationTime;
				if (left<0)
				{
					adMessage=null;
					isAdCompleted=true;
				}
				else
				{
					max=10000;
					contentTitle=adWaitMessage+left+" ms.";
					adMessage=contentTitle;
					notifText=contentTitle;
					text=contentTitle;
					value=10000-left;
					return false;
				}
			}
			else
			{
				adMessage=null;
			}
			return true;
		}
		/**
		 * Refresh progress
		 * @return if end
		 */
		private boolean refreshProgress()
		{
			// Taken before the progress is read, so that once run() has finished, all it reported
			// is shown.
			boolean ended=!isAlive() && errorCode!=-1;
			if (progress.error!=null)
			{
				notificationKeys.put("Error",progress.error);
			}
			try
			{
				notificationKeys.put("Sector",String.format(Locale.ENGLISH,"%d/%d (%.2f%%)",progress.currentSector,progress.totalSectors,progress.currentSector*100.0/progress.totalSectors));
				// The +1 keeps the divisor non-zero. With max 1000, value 250 and 10000 ms
				// elapsed, remaining is 30000 ms, shown as "0:30.000".
				value=progress.currentSector+1;
				elapsed=SystemClock.elapsedRealtime()-startTime;
				remaining=(max-value)*elapsed/value;
				notificationKeys.put("Remaining time",format(remaining/60000,(remaining/1000)%60,remaining%1000));
				keys.put("Read",parseSize(progress.bytesRead));
				keys.put("Written",parseSize(progress.bytesWritten));
				// Put here on the UI thread, which alone iterates keys while rendering.
				if (ended)
					keys.put("Exit code",Integer.toString(errorCode));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			return ended;
		}
		/**
		 * Render progress to text
		 * @return text
		 */
		private String render()
		{
			// During the ad wait the body is blank, since the notification text already carries
			// the message and the loop prefixes it.
			if (adMessage!=null)return "";
			if (jvmError!=null)return jvmError;
			StringWriter w=new StringWriter();
			boolean notFirst=false;
			// TreeMap orders the lines by key: Exit code, Input size, Output size, Read, Written.
			for (Map.Entry<String,String> e:keys.entrySet())
        	{
				if (notFirst) w.append('\n');
				notFirst=true;
				w.append(e.getKey()).append(": ").append(e.getValue());
        	}
			return w.toString();
		}
		/**
		 * Render progress to notification text
		 * @return text
		 */
		private String renderNotification()
		{
			if (adMessage!=null)return adMessage;
			if (jvmError!=null)return jvmError;
			StringWriter w=new StringWriter();
			boolean notFirst=false;
			for (Map.Entry<String,String> e:notificationKeys.entrySet())
			{
				if (notFirst) w.append('\n');
				notFirst=true;
				w.append(e.getKey()).append(": ").append(e.getValue());
			}
			return w.toString();
		}
		@Override
		public void run() {
			// refreshProgress reads this to compute the elapsed and remaining time.
			startTime=SystemClock.elapsedRealtime();
			if (isSourceCSO)
			{
				errorCode=CISO.cso2iso(progress,in_.getAbsolutePath(),out_.getAbsolutePath());
			}
			else
			{
				// Level 1 + seek value gives 1..9; the final argument is 2048.
				errorCode=CISO.iso2cso(progress,in_.getAbsolutePath(),out_.getAbsolutePath(),1+kompresja.getProgress(),2048);
			}
			// The input is deleted only after a zero result, and only when the remove box is
			// checked.
			if (errorCode==0 && removecheckbox.isChecked())
			{
				in_.delete();
				in_.deleteOnExit();
				in_=null;
				// Views may only be changed on the UI thread, so the label reset is posted there.
				MainActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run()
						{
							inputText.setText("Select input file");
						}

					});
			}
		}
	}
}
