/*
 * Static helpers for Android UI work, most of which read resources through the shared App.context:
 * resolving theme attributes to resource ids, fetching and tinting drawables and colors, showing
 * toasts, and building confirm and single-choice dialogs that report button clicks through small
 * callback interfaces. resolveThemeAttr feeds getTintedDrawable and getThemeColor, and
 * tintDrawable is shared by getTintedDrawable and setCompoundDrawable. Two static fields keep
 * state between calls: the last toast shown from a resource, and the choice made in the open
 * single-choice dialog. App.context must be set before these calls, and the asserts check this
 * only when Java assertions are enabled.
 */
package com.tornedex.lucidpod.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.DateUtils;
import com.niklabs.lucidpod.R;

public class UiHelper {
    /**
     * Only showToastResource sets this, so that its next call can cancel the previous toast;
     * showToast leaves it alone.
     */
    private static Toast currentToast = null;
    /**
     * One value shared by all single-choice dialogs, reset to defaultItem whenever
     * showSingleChoiceDialog opens one.
     */
    private static int selectedIndex = -1;

    public static int getColor(int resId) {
        assert App.context != null;
        //noinspection deprecation
        return App.context.getResources().getColor(resId);
    }

    public static int getScreenWidthDp(Activity activity) {
        Configuration c = activity.getResources().getConfiguration();
        return c.screenWidthDp;
    }

    public static Drawable getTintedDrawable(int resId, int colorResId) {
        // resId is a theme attribute, not a drawable id; it is first mapped to the drawable that
        // AppTheme assigns to it.
        Drawable drawable = ContextCompat.getDrawable(App.context, UiHelper.resolveThemeAttr(resId));
        return UiHelper.tintDrawable(drawable, colorResId);
    }

    public static Drawable tintDrawable(Drawable drawable, int colorResId) {
        assert App.context != null;
        // Wrapping and then mutating gives this drawable its own state, so the tint does not carry
        // over to other drawables loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable);
        drawable = drawable.mutate();
        DrawableCompat.setTint(drawable, App.context.getResources().getColor(colorResId));
        return drawable;
    }

    public static void openFilePicker(AppCompatActivity activity, String title, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The any-type filter plus CATEGORY_OPENABLE allows any file that can be opened as a
        // stream; the picked file comes back through the activity's onActivityResult under
        // requestCode.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
        } catch (ActivityNotFoundException ex) {
            // If no app can handle the chooser, a toast is shown instead and onActivityResult is
            // not reached for this request.
            UiHelper.showToast(DateUtils.getString(R.string.file_manager_missing));
        }
    }

    public interface ResultCallback {
        enum ButtonResult {OK, CANCEL}

        void onResult(ButtonResult result);
    }

    public interface ChoiceCallback {
        void onSelected(int selectedIndex);
    }

    public static void showConfirmDialog(AppCompatActivity activity, String title, String text, final ResultCallback callback) {
        showConfirmDialog(activity, title, text, DateUtils.getString(R.string.ok), callback);
    }

    /**
     * Only the two buttons call back; closing the dialog with back or a touch outside it invokes
     * neither OK nor CANCEL.
     */
    public static void showConfirmDialog(AppCompatActivity activity, String title, String text, String okText, final ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.onResult(ResultCallback.ButtonResult.OK);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.onResult(ResultCallback.ButtonResult.CANCEL);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showSingleChoiceDialog(AppCompatActivity activity, String title, String text, final String[] items, int defaultItem, final ChoiceCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Seeding with defaultItem means pressing OK without tapping the list reports the default;
        // for example, defaultItem 2 and no tap leads to onSelected(2).
        selectedIndex = defaultItem;
        builder.setTitle(title)
                .setSingleChoiceItems(items, defaultItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // i is the index of the selected item
                        selectedIndex = i;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.onSelected(selectedIndex);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // -1 marks cancellation and cannot collide with a real item index.
                        callback.onSelected(-1);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The index follows the getCompoundDrawables order: 0 left, 1 top, 2 right, 3 bottom. Only the
     * tinted drawable is set again and the other three sides are cleared to null. An index outside
     * 0..3 fails on the array read.
     */
    public static void setCompoundDrawable(Button button, int constantLeftTopRightBottom, int colorResId) {
        Drawable drawable = button.getCompoundDrawables()[constantLeftTopRightBottom];
        drawable = tintDrawable(drawable, colorResId);
        switch (constantLeftTopRightBottom) {
            case 0:
                button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
            case 3:
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                break;
            case 2:
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case 1:
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
        }
    }

    public static void showToast(CharSequence text) {
        assert App.context != null;
        Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show();
    }

    public static int getThemeColor(int resId) {
        // The attribute is resolved to a color resource id, which is then read as a color value.
        return UiHelper.getColor(UiHelper.resolveThemeAttr(resId));
    }

    public static int resolveThemeAttr(int attr) {
        assert App.context != null;
        // The attribute is read from the AppTheme style, not from whatever theme the context is
        // using, and getResourceId falls back to 0 when that style gives no resource.
        TypedArray a = App.context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{attr});
        int attributeResourceId = a.getResourceId(0, 0);
        // The TypedArray is recycled only after the id has been read out, because it must not be
        // used once recycled.
        a.recycle();
        return attributeResourceId;
    }

    public static Bitmap decodeBitmap(int resId) {
        assert App.context != null;
        Resources r = App.context.getResources();
        // BitmapFactory returns null when the resource cannot be decoded as a bitmap, and callers
        // receive that null.
        return BitmapFactory.decodeResource(r, resId);
    }

    public static void showToastResource(int resId) {
        assert App.context != null;

        // Cancelling the previous toast lets quick repeated calls replace the message on screen
        // instead of queuing one toast after another.
        if (currentToast != null)
            currentToast.cancel();
        currentToast = Toast.makeText(App.context, DateUtils.getString(resId), Toast.LENGTH_SHORT);
        currentToast.show();
    }
}
