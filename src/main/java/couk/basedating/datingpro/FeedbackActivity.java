/*
 * Shows a feedback screen whose text view is filled with a block of app, OS, screen and hardware
 * details. Its send button opens an email chooser whose body holds that block plus a prompt line,
 * under a fixed subject. The details are gathered once in onCreate. setLangs sets the action bar
 * title and the button label from LanguagePages, passing resource strings as defaults.
 */
package couk.basedating.datingpro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;

public class FeedbackActivity extends BaseActivity {

    /**
     * Sent as EXTRA_SUBJECT on every email and not passed through LanguagePages.
     */
    private String messageSubject = "Dating Pro Native 2017 app feedback";


    @Override
    public int getActivityLayout(){
        return R.layout.content_feedback;
    }

    @Override
    public boolean isBackNavigation(){
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView messageText = (TextView) findViewById(R.id.messageText);
        // Filled from the default display; heightPixels and widthPixels are in pixels, and
        // densityDpi is dots per inch.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        int densityDpi = metrics.densityDpi;
        String androidVersionName = Build.VERSION.RELEASE;
        // Build.VERSION.SDK holds the API level as a string, so it is concatenated directly.
        String androidVersionCode = Build.VERSION.SDK;
        // These stay null if the package lookup fails, and string concatenation then writes the
        // text null into the body.
        String appVersionName = null;
        String appVersionCode = null;
        String deviceName = Build.DEVICE;
        String deviceDisplay = Build.DISPLAY;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String deviceProduct = Build.PRODUCT;
        String deviceUserName = Build.USER;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        String cpuHardware = Build.HARDWARE;
        try {
            // Both lookups query the app's own package with flags 0; if the name is not found, the
            // stack trace is printed and the screen still opens.
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // One field per line between two dashed rules; for example, a 1080 by 1920 screen appears
        // as Screen resolution: 1080*1920.
        String messageBodyText = "--------------------- \n" +
            "App Version: " + appVersionName
            + "\nCode Version: " + appVersionCode
            + "\nSDK Version: " + androidVersionCode
            + "\nAndroid version: " + androidVersionName
            + "\nDevice: " + deviceName
            + "\nModel: " + deviceModel
            + "\nProduct: " + deviceProduct
            + "\nDisplay: " + deviceDisplay
            + "\nDensity(dpi): " + densityDpi
            + "\nScreen resolution: " + screenWidth + "*" + screenHeight
            + "\nHardware: " + cpuHardware
            + "\nProcessor(cores): " + availableProcessors
            + "\nManufacturer: " + deviceManufacturer
            + "\nUser: " + deviceUserName
            + "\n--------------------- \n"
        ;
        messageText.setText(messageBodyText);
        Button messageBtn = (Button) findViewById(R.id.sendMsgBtn);
        // A final copy, so that the anonymous click listener can capture it.
        final String finalMessageBodyText = messageBodyText;
        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setData(Uri.parse("mailto"));
                // EXTRA_EMAIL takes an array of recipients; here it holds a single address from
                // the feedback_email resource.
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
                Email.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
                // The prompt comes after the closing rule, so the user types below the device
                // details.
                Email.putExtra(Intent.EXTRA_TEXT, finalMessageBodyText + "Type your message below.\n");
                // message/rfc822 limits the chooser to apps that handle email messages.
                Email.setType("message/rfc822");
                // The chooser title comes from LanguagePages under action_send_email, with the
                // matching resource string passed as the default.
                startActivity(Intent.createChooser(Email,
                    LanguagePages.getInstance()
                        .get("action_send_email",
                            getString(R.string.action_send_email))));
            }
        });
    }

    @Override
    protected LanguagePages setLangs(){
        // Calls the base version first, then uses the pages it returns for the title and the send
        // button label.
        LanguagePages pages = super.setLangs();
        getSupportActionBar().setTitle(pages.get("text_feedback", getString(R.string.text_feedback)));
        Button messageBtn = (Button) findViewById(R.id.sendMsgBtn);
        messageBtn.setText(pages.get("btn_send", getString(R.string.btn_send)));
        return pages;
    }
}
