/*
 * Holds the day or night theme colours and the screen density, with small helpers for dp
 * conversion, rounded backgrounds, letter-tile placeholder icons and readable file sizes.
 */
package com.dorvibex.appstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

class Ui {
    /**
     * Decided once at construction, so a later theme change needs a new instance.
     */
    final boolean night;
    final float density;

    /**
     * Opaque ARGB colours, each picked by night in the constructor.
     */
    final int bg, card, text, muted, accent, bad;

    Ui(Context ctx) {
        night = (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        density = ctx.getResources().getDisplayMetrics().density;
        bg = night ? 0xFF111316 : 0xFFF5F6F8;
        card = night ? 0xFF1B1E23 : 0xFFFFFFFF;
        text = night ? 0xFFECEEF1 : 0xFF1B1D21;
        muted = night ? 0xFF98A0AB : 0xFF6B7280;
        accent = night ? 0xFF60A5FA : 0xFF2563EB;
        bad = night ? 0xFFF87171 : 0xFFDC2626;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(16) gives 44.
     */
    int dp(float d) { return Math.round(d * density); }
    /**
     * Returns its argument as is, with no density scaling, unlike dp.
     */
    static float sp(float s) { return s; }

    static int unit() { return TypedValue.COMPLEX_UNIT_SP; }

    GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    // A coloured rounded square showing the first letter of the name.
    Bitmap letterTile(String name) {
        // The tile is a fixed 144 pixels regardless of density, and the corner radius 34 and text
        // size 72 are in those same pixels.
        int size = 144;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] palette = {0xFF2563EB, 0xFF7C3AED, 0xFF059669, 0xFFD97706, 0xFFDB2777, 0xFF0891B2};
        // The colour depends only on the name's hash, so the same name always gets the same tile
        // colour.
        p.setColor(palette[Math.abs(name.hashCode()) % palette.length]);
        c.drawRoundRect(0, 0, size, size, 34, 34, p);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(72);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        String ch = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        // Text is drawn from its baseline, so the extra 25 pixels push the letter down to sit near
        // the vertical centre.
        c.drawText(ch, size / 2f, size / 2f + 25, p);
        return b;
    }

    static String size(long bytes) {
        if (bytes >= 1048576) return String.format("%.1f MB", bytes / 1048576.0);
        // Below 1,048,576 bytes the size is shown in whole KB with a floor of 1, so 500 bytes
        // shows as 1 KB and 1,572,864 bytes as 1.5 MB.
        return Math.max(1, bytes / 1024) + " KB";
    }
}
