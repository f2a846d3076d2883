package omd.android.ui.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Builds the map marker bitmaps drawn in code. Every factory method returns null instead of
 * throwing when drawing fails, so callers must handle a null bitmap.
 */
public class MarkerFactory {
    private static final String TAG = MarkerFactory.class.getName();

    /**
     * Create a custom marker for stops with stop numbers in a colored square
     */
    public static Bitmap createStopMarker(int stopNumber, String color) {
        // Clamp stop number to 1..999
        stopNumber = Math.min(Math.max(stopNumber, 1), 999);

        // Clamping above keeps the label at one to three digits, which the three text size steps
        // below depend on. For example, 0 or a negative number is drawn as 1, and 1500 is drawn as
        // 999.
        try {
            // Create a bitmap that will hold our marker
            int width = 80;
            int height = 80;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Background color for the square (from stop color or default to white)
            String bgColor = (color != null && !color.isEmpty()) ? 
                (color.startsWith("#") ? color : "#" + color) : "#FFFFFF";

            Paint bgPaint = new Paint();
            // A colour string that parseColor cannot read throws IllegalArgumentException, which
            // the catch block turns into a null return. A value without a leading "#" has one
            // added first, so "FF0000" is read as "#FF0000".
            bgPaint.setColor(Color.parseColor(bgColor));
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAntiAlias(true);

            // Border paint
            Paint borderPaint = new Paint();
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2);
            borderPaint.setAntiAlias(true);

            // Text paint - always white
            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);

            // Adjust text size based on number length
            if (stopNumber < 10) {
                // On the 80 px bitmap this gives 40 px text for one digit, 32 px for two digits
                // and 24 px for three digits, so wider numbers still fit inside the square.
                textPaint.setTextSize(width * 0.5f);
            } else if (stopNumber < 100) {
                textPaint.setTextSize(width * 0.4f);
            } else {
                textPaint.setTextSize(width * 0.3f);
            }

            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);

            // Draw colored square background
            int padding = 2;
            // The 2 px inset keeps the 2 px stroke, which is centred on the rectangle's edge, from
            // being clipped at the bitmap border. The square therefore spans 2..78 on each axis.
            Rect squareRect = new Rect(padding, padding, width - padding, height - padding);
            canvas.drawRect(squareRect, bgPaint);

            // Draw white border
            canvas.drawRect(squareRect, borderPaint);

            // Calculate text position to center it in the square
            String text = String.valueOf(stopNumber);
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            float textX = width / 2f;
            // drawText positions text by its baseline, so half of the measured glyph height is
            // added to the centre to centre the digits vertically. For example, with text 30 px
            // tall the baseline sits at 40 + 15 = 55.
            float textY = (height / 2f) + (textBounds.height() / 2f);

            canvas.drawText(text, textX, textY, textPaint);
            return bitmap;
        } catch (Exception e) {
            // stopNumber is already clamped at this point, so the log shows the drawn value rather
            // than the value that was passed in.
            Log.w(TAG, "Error creating custom marker for number " + stopNumber + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Create a circular marker for departure (D) or arrival (A) stops
     */
    public static Bitmap createDepartureArrivalMarker(int role) {
        // Only a role of exactly 2 gives "D". Every other value, including unknown ones, falls
        // through to "A".
        try {
            // Create a bitmap that will hold our circular marker
            int width = 80;
            int height = 80;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Background paint - white for markers
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.WHITE);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAntiAlias(true);

            // Border paint - light gray
            Paint borderPaint = new Paint();
            borderPaint.setColor(Color.LTGRAY);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2);
            borderPaint.setAntiAlias(true);

            // Text paint - blue
            Paint textPaint = new Paint();
            textPaint.setColor(Color.parseColor("#2196F3"));
            textPaint.setTextSize(width * 0.5f);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);

            // Draw white circular background
            int padding = 2;
            float centerX = width / 2f;
            float centerY = height / 2f;
            // With width 80 and padding 2, the radius is (80 - 4) / 2 = 38. The circle's edge then
            // stays 2 px inside the bitmap so the border stroke is not clipped.
            float radius = (width - 2 * padding) / 2f;
            canvas.drawCircle(centerX, centerY, radius, bgPaint);

            // Draw light gray border
            canvas.drawCircle(centerX, centerY, radius, borderPaint);

            // Calculate text position to center it in the circle; role 2 is departure
            String text = (role == 2) ? "D" : "A";
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            float textX = centerX;
            // Same baseline correction as the stop marker. The glyph's measured height is split
            // around the circle's centre.
            float textY = centerY + (textBounds.height() / 2f);

            canvas.drawText(text, textX, textY, textPaint);
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Error creating departure marker: " + e.getMessage());
            return null;
        }
    }

    /**
     * Create a custom marker with person icon for resources (technicians)
     */
    public static Bitmap createResourceMarker() {
        // The resource marker and the current position marker share this 100 px layout and the
        // person icon. They differ only in their fill, border and icon colours.
        try {
            // Create a bitmap that will hold our marker
            int width = 100;
            int height = 100;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Background color (white)
            String bgColor = "#FFFFFF";

            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor(bgColor));
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAntiAlias(true);

            // Border paint
            Paint borderPaint = new Paint();
            borderPaint.setColor(Color.LTGRAY);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3);
            borderPaint.setAntiAlias(true);

            // Icon paint (dark blue)
            Paint iconPaint = new Paint();
            iconPaint.setColor(Color.parseColor("#0066CC"));
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setAntiAlias(true);

            // Draw circular background
            int padding = 3;
            float centerX = width / 2f;
            float centerY = height / 2f;
            // A radius of (100 - 6) / 2 = 47 leaves 3 px between the circle and the bitmap edge
            // for the 3 px border.
            float radius = (width - 2 * padding) / 2f;
            canvas.drawCircle(centerX, centerY, radius, bgPaint);

            // Draw border
            canvas.drawCircle(centerX, centerY, radius, borderPaint);

            // Draw person icon (simplified person shape)
            float iconSize = radius * 0.7f;
            drawPersonIcon(canvas, centerX, centerY, iconSize, iconPaint);

            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Error creating resource marker: " + e.getMessage());
            return null;
        }
    }

    /**
     * Create a custom marker for current position (similar to resource marker but with different color)
     */
    public static Bitmap createCurrentPositionMarker() {
        try {
            // Create a bitmap that will hold our marker
            int width = 100;
            int height = 100;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Background color (orange/red for current position)
            String bgColor = "#FF6600";

            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor(bgColor));
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAntiAlias(true);

            // Border paint
            Paint borderPaint = new Paint();
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3);
            borderPaint.setAntiAlias(true);

            // Icon paint (white)
            Paint iconPaint = new Paint();
            iconPaint.setColor(Color.WHITE);
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setAntiAlias(true);

            // Draw circular background
            int padding = 3;
            float centerX = width / 2f;
            float centerY = height / 2f;
            float radius = (width - 2 * padding) / 2f;
            canvas.drawCircle(centerX, centerY, radius, bgPaint);

            // Draw border
            canvas.drawCircle(centerX, centerY, radius, borderPaint);

            // Draw person icon (simplified person shape)
            float iconSize = radius * 0.7f;
            drawPersonIcon(canvas, centerX, centerY, iconSize, iconPaint);

            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Error creating current position marker: " + e.getMessage());
            return null;
        }
    }

    /**
     * Draw a simplified person icon
     */
    private static void drawPersonIcon(Canvas canvas, float centerX, float centerY, float size, Paint paint) {
        // Draw head (circle at top)
        float headRadius = size * 0.35f;
        float headY = centerY - size * 0.15f;
        canvas.drawCircle(centerX, headY, headRadius, paint);

        // Draw body (triangle going down)
        Path bodyPath = new Path();
        // The triangle's apex starts at the bottom of the head circle, so the two shapes touch
        // without overlapping.
        float bodyTop = headY + headRadius;
        float bodyHeight = size * 0.4f * 0.7f;
        float bodyWidth = headRadius * 0.6f;

        bodyPath.moveTo(centerX, bodyTop);
        bodyPath.lineTo(centerX - bodyWidth, bodyTop + bodyHeight);
        bodyPath.lineTo(centerX + bodyWidth, bodyTop + bodyHeight);
        bodyPath.close();

        canvas.drawPath(bodyPath, paint);
    }
}
