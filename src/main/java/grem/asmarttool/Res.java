/*
 * Wraps a Resources object, sharing its assets, display metrics and configuration, and overrides
 * both getColor forms. Colors whose entry name contains "colorAccent" come back red. The
 * one-argument form also reds "colorControlActivated" entries. All other colors come from the
 * wrapped original.
 */
package grem.asmarttool;

import android.content.res.Resources;
import android.graphics.Color;

import java.lang.reflect.Method;

public class Res extends Resources{

    private Resources mOriginal;
    private Method _getColor;

    public Res(Resources original) {
        super(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration());
        mOriginal = original;

        try {
            // The themed getColor is found by reflection. If the lookup fails, _getColor stays
            // null, and the two-argument getColor returns 0 through its catch.
            _getColor = Resources.class.getMethod("getColor", int.class, Theme.class);
        }catch(Exception e){
        }
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        // Red is the default and is replaced only for other entries. For example, "colorAccent"
        // gives 0xFFFF0000, while "colorPrimary" returns whatever the original holds.
        int res = Color.RED;

        // An unknown id makes getResourceEntryName throw NotFoundException, which leaves this
        // method.
        String entryName = this.getResourceEntryName(id);

        if(entryName!=null) {
            if (entryName.contains("colorAccent") || entryName.contains("colorControlActivated") || "colorControlActivated".equals(entryName)) {
                // accent colors stay red
            }else {
                res = mOriginal.getColor(id);
            }
        }else {
            res = mOriginal.getColor(id);
        }
        return res;
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        // 0 (fully transparent) is returned when the reflective call fails.
        int res = 0;

        String entryName = this.getResourceEntryName(id);

        if(entryName!=null && entryName.contains("colorAccent")) {
            res = Color.RED;
        }else {
            try {
                res = (Integer)_getColor.invoke(mOriginal, id, theme);
            }catch(Exception e){
            }
        }
        return res;
    }
}
