/*
 * Lets app resources override osmdroid's map strings and bitmaps. Each lookup takes the name of
 * the osmdroid enum constant, looks for a field with the same name in the app's R.string or
 * R.drawable class through reflection, and loads that resource. When no such field exists or
 * loading fails, the osmdroid default is used.
 */
package de.tormetra.rnv.util.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import de.tormetra.rnv.R;

import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {
    private final Context mContext;

    public ResourceProxyImpl(final Context pContext) {
        super(pContext);
        this.mContext = pContext;
    }

    @Override
    public String getString(final ResourceProxy.string pResId) {
        String text;
        try {
            // A constant with no matching field throws NoSuchFieldException, which is caught
            // below, so undefined names keep the default text.
            Field field = R.string.class.getDeclaredField(pResId.name());
            int id = field.getInt(null);
            text = mContext.getString(id);
        } catch (final Exception pE) {
            text = super.getString(pResId);
        }
        return text;
    }

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
        Bitmap bitmap;
        try {
            // Same name lookup as for strings, but in the drawable class.
            Field field = R.drawable.class.getDeclaredField(pResId.name());
            int id = field.getInt(null);
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        } catch (final Exception e) {
            bitmap = super.getBitmap(pResId);
        }
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
        Drawable drawable;
        try {
            Field field = R.drawable.class.getDeclaredField(pResId.name());
            int id = field.getInt(null);
            // Any exception, including a missing resource, falls back to the superclass lookup.
            drawable = mContext.getResources().getDrawable(id);
        } catch (final Exception pE) {
            drawable = super.getDrawable(pResId);
        }
        return drawable;
    }
}
