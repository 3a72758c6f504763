/*
 * Shows an about screen: onCreate binds the toolbar and views, populateAbout fills them from
 * string resources, and click handlers on the cards hand off to other apps through view, dial and
 * send-to intents. populateAbout writes to the view fields bound in onCreate, so it must run after
 * they are looked up. A contact card is made visible only when its string is non-blank after
 * trimming. The app description is shown as scrolling text in a transparent WebView.
 */
package com.music.sdab;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class AboutActivity extends AppCompatActivity {

    OnlineNavigator windowHelper;
    LinearLayout aboutLayout, versionLayout;
    TextView appNameView, emailView, websiteView, contactView, companyView, versionView;
    ImageView logoImage;
    Toolbar toolbar;
    WebView webView;
    CardView emailCard, websiteCard, contactCard, companyCard;
    /**
     * Filled by populateAbout from resources; the view and card fields above must already be bound
     * when it runs.
     */
    public String appName;
    public String appVersion;
    public String contactNumber;
    public String emailAddress;
    public String websiteUrl;
    public String appDescription;
    public String companyName;

    private void openFacebookPage(String pageId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + pageId));
            startActivity(intent);
        }
    }

    /**
     * A blank value leaves its card at whatever visibility the layout gives it, because only
     * non-blank values set VISIBLE; an email string of only spaces trims to empty, so the email
     * card is left untouched and gets no text.
     */
    public void populateAbout() {
        appName = getResources().getString(R.string.app_name);
        appDescription = getResources().getString(R.string.app_desc);
        appVersion = "2.2.1";
        companyName = getString(R.string.app_name);
        contactNumber=getString(R.string.contact_number);
        emailAddress = getString(R.string.about_email);
        websiteUrl=getString(R.string.about_website);
        getString(R.string.about_privacy);
        getString(R.string.developer);
        getString(R.string.fbpage_id);
        appNameView.setText(appName);
        // Trimming is used only for the check; the untrimmed string is what gets shown.
        if (!emailAddress.trim().isEmpty()){emailCard.setVisibility(View.VISIBLE);emailView.setText(emailAddress);}
        if (!websiteUrl.trim().isEmpty()){websiteCard.setVisibility(View.VISIBLE);websiteView.setText(websiteUrl);}
        // The company card shows the app name, since companyName is read from the same resource as
        // appName.
        if (!companyName.trim().isEmpty()){companyCard.setVisibility(View.VISIBLE);companyView.setText(companyName);}
        if (!contactNumber.trim().isEmpty()){contactCard.setVisibility(View.VISIBLE);contactView.setText(contactNumber);}
        if (!appVersion.trim().isEmpty()){versionView.setText(appVersion);}
        // The logo is hidden here regardless of the layout.
        logoImage.setVisibility(View.GONE);
        // The description sits inside a marquee element, so the WebView scrolls it across; the
        // style forces black, left-aligned text.
        String descriptionHtml = "<html><head>"
                + "<style> body{color:#000 !important;text-align:left}"
                + "</style>" + "</head><body>"
                + "<marquee loop=\"true\">" + appDescription + "</marquee>"
                + "</body></html>";
        // A transparent background lets whatever is behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The HTML is passed with a UTF-8 charset, so non-ASCII description text is decoded as
        // UTF-8.
        webView.loadDataWithBaseURL("blarg://ignored", descriptionHtml, "text/html;charset=UTF-8", "utf-8", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        new MusicDbHelper(this);
        windowHelper=new OnlineNavigator(this);
        windowHelper.setupWindow(getWindow());
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        this.toolbar.setTitle(getString(R.string.about_us));
        // setSupportActionBar must come before getSupportActionBar, which returns the
        // toolbar-backed bar whose up arrow onOptionsItemSelected handles.
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CircularProgressBar pb_about = findViewById(R.id.pb_about);
        this.webView = (WebView) findViewById(R.id.webView);
        this.appNameView = (TextView) findViewById(R.id.textView_about_appname);
        this.emailView = (TextView) findViewById(R.id.textView_about_email);
        this.websiteView = (TextView) findViewById(R.id.textView_about_site);
        this.companyView = (TextView) findViewById(R.id.textView_about_company);
        this.contactView = (TextView) findViewById(R.id.textView_about_contact);
        this.versionView = (TextView) findViewById(R.id.textView_about_appversion);
        this.logoImage = (ImageView) findViewById(R.id.imageView_about_logo);
        this.aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
        this.versionLayout = (LinearLayout) findViewById(R.id.version_layout);
        this.appNameView.setTypeface(this.appNameView.getTypeface(), Typeface.BOLD);
        this.emailCard = (CardView) findViewById(R.id.ll_email);
        this.websiteCard = (CardView) findViewById(R.id.ll_website);
        this.contactCard = (CardView) findViewById(R.id.ll_contact);
        this.companyCard = (CardView) findViewById(R.id.ll_company);
        // Called only after every view and card above is bound, since it writes to all of them.
        populateAbout();
        this.versionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Opens the store listing for this app's own package name.
                AboutActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + AboutActivity.this.getPackageName())));
            }
        });
        this.companyCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The company card opens the link from the yt_channel resource, not a company
                // page.
                AboutActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AboutActivity.this.getString(R.string.yt_channel))));
            }
        });
        this.contactCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // ACTION_DIAL only fills in the number in a dialer; the user still has to place
                // the call.
                AboutActivity.this.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + AboutActivity.this.getString(R.string.contact_number))));
            }
        });
        this.emailCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // SENDTO with a mailto URI limits the choice to apps that handle email.
                AboutActivity.this.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + AboutActivity.this.getString(R.string.about_email))));
            }
        });
        this.websiteCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AboutActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AboutActivity.this.getString(R.string.about_website))));
            }
        });
        // Tapping anywhere on the about layout opens the page named by fbpage_id.
        this.aboutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AboutActivity.this.openFacebookPage(AboutActivity.this.getString(R.string.fbpage_id));
            }
        });
    }




    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled above goes back; any other item goes
        // to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
}
