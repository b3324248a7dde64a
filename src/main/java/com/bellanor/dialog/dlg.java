/*
 * Builds the apkaward.com banner dialog: a full-width image from the app's assets, with a link
 * button and a close button below it, on a background colour taken from the embedded settings
 * string. The dialog is only built here. BannerBridge.present shows it, and only while the "view"
 * counter in SharedPreferences is above zero. That counter is seeded from the settings string the
 * first time through and lowered by tapping either button, which caps how often the banner
 * appears. Any exception while building is printed and swallowed, and the dialog then stays
 * unshown.
 */
package com.bellanor.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorlerix.easyapk.BannerBridge;

import java.io.IOException;
import java.io.InputStream;

public class dlg {

    static int close_id = 600;
    /**
     * Entries are split on ';' and picked by position in readSetting. Because of the leading ';',
     * index 1 is "chetchick:1", index 2 is "Theme:2" and index 3 is "Toast:0".
     */
    static String settings = ";chetchick:1;Theme:2;Toast:0";
    /**
     * Shown as a long toast after the banner, but only when setting 3 is above zero.
     */
    static String toast = "@EasyAPK";
    static int link_id = 500;
    /**
     * These ids let the RelativeLayout rules place both buttons below the image by referring to
     * image_id.
     */
    static int image_id = 200;

    public static void Show(final Context context) {
        try {
                final Dialog dialog = new Dialog(context);
                RelativeLayout layout = new RelativeLayout(context);
                CustomImageView imageView = new CustomImageView(context);

            // Кнопки:
                Button stroka = new Button(context);
                Button button = new Button(context);

                RelativeLayout.LayoutParams parStroka = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams parImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams parMax = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                SharedPreferences.Editor editor = prefs(context).edit();

                // Seeding happens only while "first" is unset, so later calls keep the lowered
                // count. With the current settings, readIntSetting(1) yields 1, which lets the
                // banner show once.
                if (!prefs(context).getBoolean("first", false)) {
                    editor.putInt("view", readIntSetting(1)).apply();
                    editor.putBoolean("first", true).apply();
                }

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

            // Изображение сверху:
                 parImg.bottomMargin = 20;

                // The left and right rules together stretch the image across the layout's full
                // width. CustomImageView then derives a 2:1 height from that width.
                parImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                parImg.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                imageView.setLayoutParams(parImg);

                imageView.setId(image_id);
                // If the "image" asset is missing, loadImage throws IOException. The outer catch
                // handles it, the dialog is never presented, and BannerBridge treats the banner as
                // finished.
                imageView.setBackground(loadImage(context));

            // Строка текста apkaward с ссылкой
                stroka.setId(link_id);
                stroka.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The counter drops before leaving, so following the link uses up a
                        // showing just as closing does.
                        decrementViewCount(context);
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://apkaward.com"));

                            // prepareExternal makes BannerBridge's runner idle while the browser
                            // is in front. If no activity handles the URL, cancelExternal clears
                            // that and reschedules the runner.
                            BannerBridge.prepareExternal();
                            try {
                                context.startActivity(i);
                            } catch (ActivityNotFoundException exception) {
                                BannerBridge.cancelExternal();
                            }
                        // Dismissing fires the listener installed by present, which marks the
                        // banner done so the game can start.
                        dialog.dismiss();
                    }
                });
                stroka.setText("apkaward.com");

                // Both buttons sit under the image: the link is aligned right here, and the close
                // button is aligned left below.
                parStroka.addRule(RelativeLayout.BELOW, image_id);
                parStroka.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parStroka.rightMargin = 20;
                parStroka.bottomMargin = 20;
                parStroka.topMargin = 20;
                stroka.setLayoutParams(parStroka);

            // Кнопка закрытия:
                button.setId(close_id);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decrementViewCount(context);
                        dialog.dismiss();
                    }
                    });

                // The label comes from the platform's string resources when one of the looked-up
                // names exists.
                button.setText(getCloseText(context));
                par.topMargin = 20;
                par.leftMargin = 20;
                par.bottomMargin = 20;
                par.addRule(RelativeLayout.BELOW, image_id);
                par.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button.setLayoutParams(par);

            // Изображение + Строка + Кнопка:

                layout.setLayoutParams(parMax);

                layout.addView(imageView);
                layout.addView(stroka);
                layout.addView(button);

            // Установка фона темы:
                layout.setBackgroundColor(readIntSetting(2) == 1 ? Color.WHITE : Color.DKGRAY);
                dialog.setContentView(layout, parMax);

            // Показ баннера, пока остались показы:
                if (prefs(context).getInt("view", 0) > 0) {
                    // present sizes the window, fades it in and registers the dismiss listener. It
                    // returns without showing anything if no live State is current.
                    BannerBridge.present(dialog);

                    // "Toast:0" gives 0 here, so the toast stays off unless that entry changes.
                    if(readIntSetting(3) > 0) {
                        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                    }
                }

            // Нельзя закрыть кнопкой назад:
                dialog.setCancelable(false);

                } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * A missing key reads as 1 and is stored as 0. Once the count is 0 nothing is written, so it
     * never goes negative.
     */
    private static void decrementViewCount(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        int view = prefs(context).getInt("view", 1);
        if (view > 0) {
            editor.putInt("view", view - 1);
            editor.apply();
        }
    }

    private static String getCloseText(Context context) {
        String defaultText = "Close";
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no framework string has that name, so "cancel" is tried
        // next, then the literal "Close".
        int resourceId = resources.getIdentifier("close_button_text", "string", "android");
        if (resourceId == 0) {
            resourceId = resources.getIdentifier("cancel", "string", "android");
        }
        return resourceId != 0 ? resources.getString(resourceId) : defaultText;
    }

    private static int readIntSetting(int index) {
        // A non-numeric value throws NumberFormatException and an index past the last entry throws
        // ArrayIndexOutOfBoundsException. Inside Show, the outer catch absorbs both.
        return Integer.parseInt(readSetting(index));
    }

    private static Drawable loadImage(Context context) throws IOException {
        try (InputStream inputStream = context.getAssets().open("image")) {
            return new BitmapDrawable(BitmapFactory.decodeStream(inputStream));
        }
    }

    public static int lay() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int smallest = width > height ? height : width;
        // Uses the shorter screen side. For example, 1080 × 2400 gives 1080 / 4 = 270, then 270 /
        // 4 = 67, then 67 / 3 = 22, with integer division throughout.
        return (smallest / 4) / 4 / 3;
    }

    private static String readSetting(int index) {
        String element = settings.split(";")[index];
        // Returns the text after the first ':'. An entry without ':' comes back whole, because
        // indexOf returns -1 and the substring starts at 0.
        return element.substring(element.indexOf(":") + 1);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easyapk_launcher_overlay", Context.MODE_PRIVATE);
    }

    public static class CustomImageView extends ImageView {
        public CustomImageView(Context context) {
            super(context);
        }

        public CustomImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            // Keeps the measured width and forces half of it as height. For example, a width of
            // 1000 gives a height of 500.
            int height = Math.round(width * 0.5f);
            setMeasuredDimension(width, height);
        }
    }
}
