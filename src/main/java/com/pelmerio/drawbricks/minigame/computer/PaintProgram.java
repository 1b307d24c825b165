/*
 * Runs a small paint program that draws into a 640 by 480 offscreen GL canvas shown through an
 * image widget. init builds a tool column, a tool size popup, a color palette and the canvas area,
 * and its touch listener only records state: the current and last points, a touch-down flag and
 * the last event type. update reads that state, applies the selected tool to the canvas and
 * renders it. The canvas and the stripe texture are created only when still null, so drawing
 * survives repeated init calls. finish resets selections and clears the canvas to white, and
 * onExit destroys both GPU resources.
 */
package com.pelmerio.drawbricks.minigame.computer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.bricks3dengine.widget.WidgetStyle;
import com.pelmerio.bricks3dengine.widget.WidgetStyleList;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.file.FileManager;

import java.nio.ByteBuffer;

class PaintProgram extends Program {
    /**
     * Each tool name serves both as a case label in update and as the icon file suffix in init, so
     * renaming one needs both to match.
     */
    private final String[] tools = new String[]{
            "pencil",
            "eraser",
            "spray",
            "paint_bucket"
    };
    /**
     * Colors are plain RGB with no alpha byte; entry 0 is black and entry 1 is white, which the
     * palette's selected border checks.
     */
    private final int[] colorPalette = new int[]{
            0,
            0xffffff,
            0xc0c0c0,
            0xff0000,
            0xffff00,
            0x00ff00,
            0x00ffff,
            0x0000ff,
            0xff00ff
    };

    /**
     * Indexes colorPalette; a byte is enough for its nine entries.
     */
    private byte colorIndex = 0;
    private String currentTool = tools[0];
    private GLCanvas paintCanvas;
    private DataTexture patternTexture;
    private boolean isTouchDown;

    private final Vector2 currPoint = new Vector2();
    private final Vector2 lastPoint = new Vector2();

    /**
     * Pixel sizes: the pencil stamp side, a quarter of the eraser square, half the spray radius
     * and the preview bar height.
     */
    private final byte[] toolSizes = new byte[]{
            4,
            8,
            12,
            16
    };
    private byte currentToolSize = toolSizes[0];

    /**
     * The type of the most recent touch event; the paint bucket fills only while this is
     * TOUCH_DOWN, so dragging after the tap does not refill.
     */
    private TouchEvent.Type currentEventType;

    // Spray
    private final byte sprayDensity = 50;

    public PaintProgram(ComputerMinigame minigame) {
        super(minigame);
    }

    /**
     * Applies the current tool only while a touch is held, then renders the canvas on every call.
     */
    @Override
    public void update() {
        GLRenderer renderer = minigame.getActivity().getRenderer();

        DataTexture dataTexture = null;
        if (isTouchDown) {
            switch (currentTool) {
                case "pencil":
                    drawPencil();
                    break;
                case "spray":
                    drawSpray();
                    break;
                case "eraser":
                    // Eraser square side is four times the tool size, centered on the touch; size
                    // 8 clears a 32 pixel square from x-16 to x+16.
                    int radius = currentToolSize * 4;
                    paintCanvas.clearRect(currPoint.x - (radius * 0.5f),
                            currPoint.y - (radius * 0.5f),
                            radius, radius);
                    break;
                case "paint_bucket":
                    if (currentEventType == TouchEvent.Type.TOUCH_DOWN) {
                        // The bucket reads the canvas back as RGB8, which matches the canvas
                        // format set in init, fills from the floored touch point with the current
                        // color, then replaces the canvas content with the filled image.
                        ByteBuffer buffer = ByteBuffer.wrap(paintCanvas.getPixels(renderer, false, Format.RGB8));
                        dataTexture = new DataTexture(buffer, paintCanvas.getWidth(), paintCanvas.getHeight(), Format.RGB8);

                        dataTexture.scanlineFill(Mathf.floor(currPoint.x), Mathf.floor(currPoint.y), colorPalette[colorIndex], 5);

                        paintCanvas.clear(Color.WHITE);
                        paintCanvas.drawImage(dataTexture, 0, 0);
                    }
            }
        }

        paintCanvas.render(renderer);

        // The temporary texture is freed only after render, once the draw that used it has been
        // issued.
        if (dataTexture != null) dataTexture.onDestroy();
    }

    /**
     * Stamps one soft square per pixel of distance between lastPoint and currPoint, so fast moves
     * still leave a continuous line; at least one stamp is made, so a tap draws a dot.
     */
    private void drawPencil() {
        int iterations = Math.max(1, (int) Vector2.distance(lastPoint.x, lastPoint.y, currPoint.x, currPoint.y));
        // atan2 takes dx before dy, so sin gives the x step and cos the y step; from (0,0) to
        // (3,4) the distance 5 yields stamps at (0,0), (0.6,0.8) up to (2.4,3.2).
        float orientation = (float) Math.atan2(currPoint.x - lastPoint.x, currPoint.y - lastPoint.y);

        final float halfToolSize = currentToolSize * 0.5f;

        paintCanvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        for (int i = 0; i < iterations; i++) {
            float px = (float) (lastPoint.x + (Math.sin(orientation) * i));
            float py = (float) (lastPoint.y + (Math.cos(orientation) * i));

            // Both gradient stops use the current color and only the last two values change, from
            // 1.0 to 0.0, between radius 0.75 times half size and half size; size 4 gives 1.5 and
            // 2.
            paintCanvas.setRadialGradient(px, py, halfToolSize * 0.75f, halfToolSize, colorPalette[colorIndex], colorPalette[colorIndex], 1.0f, 0.0f);

            paintCanvas.drawRect(
                    px - halfToolSize,
                    py - halfToolSize,
                    currentToolSize, currentToolSize);
        }

        // The next call continues the stroke from this point instead of from the touch-down point.
        lastPoint.copy(currPoint);
    }

    /**
     * The loop runs from 50 down to 0, placing 51 dots of 2 by 2 pixels at a random angle and a
     * random distance up to twice the tool size; size 8 keeps dots within 16 pixels, and the
     * uniform distance packs them denser near the center.
     */
    private void drawSpray() {
        paintCanvas.setColor(colorPalette[colorIndex]);
        paintCanvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        for (int i = sprayDensity; i >= 0; i--) {
            float radian = Mathf.randomFloat(0.0f, 6.2831855f);
            float distance = Mathf.randomFloat(0.0f, currentToolSize * 2);

            paintCanvas.drawRect(
                    (float) (currPoint.x + distance * Math.cos(radian)),
                    (float) (currPoint.y + distance * Math.sin(radian)),
                    2f, 2f
            );
        }

        // Asks the desktop layout for another draw even when no new touch event has arrived.
        minigame.desktopLayout.requestDraw();
    }

    @Override
    public void init(FlexLayout layout) {
        MainActivity activity = minigame.getActivity();

        final BoxWidget toolListLayout = new BoxWidget(activity, 100, "100%");
        toolListLayout.style.setBackgroundColor(0xeeeeee);
        toolListLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        toolListLayout.setAlignContent(FlexLayout.Alignment.CENTER);

        final WidgetStyleList defaultStyleList = new WidgetStyleList();
        defaultStyleList.defaultStyle = new WidgetStyle()
                .setBorderRadius(8).setBorderColor(0, 0.4f);
        defaultStyleList.selectedStyle = new WidgetStyle()
                .setBackgroundColor(0xc9c9c9)
                .setBorderRadius(8).setBorderColor(0, 0.4f);

        BoxWidget currentToolGroup = new BoxWidget(activity);
        currentToolGroup.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        // Makes the tool icons one selectable group, so the clicked icon takes the selected style.
        currentToolGroup.setSelectableGroup(true);
        toolListLayout.addChild(currentToolGroup);

        for (String toolItem : tools) {
            ImageWidget imageWidget = new ImageWidget(activity, 72, 72);
            imageWidget.setMarginTop(15);
            imageWidget.setPadding(6);
            imageWidget.setBorderWidth(4);
            imageWidget.setStyleList(defaultStyleList);
            imageWidget.setTexture(minigame.getTexture(getAssetDir() + "/icon_tool_" + toolItem + ".png"));
            if (currentTool.equals(toolItem)) imageWidget.setSelected(true);

            // The lambda captures this loop's tool name, so each icon sets its own tool.
            imageWidget.setOnClickListener(view -> currentTool = toolItem);

            currentToolGroup.addChild(imageWidget);
        }

        BoxWidget separator = new BoxWidget(activity, "100%", 4);
        separator.style.setBackgroundColor(0, 0.2f);
        separator.setMargin(15, 5, 0, 5);
        toolListLayout.addChild(separator);

        ImageWidget toolSizeButton = new ImageWidget(activity, 72, 72);
        toolSizeButton.setMarginTop(15);
        toolSizeButton.setPadding(6);
        toolSizeButton.setBorderWidth(4);
        toolSizeButton.setTexture(minigame.getTexture(getAssetDir() + "/icon_tool_size.png"));

        // The popup goes into the outer layout, not the tool column, and is positioned absolutely
        // next to the size button it is anchored to.
        final BoxWidget toolSizePopup = createToolSizePopup(toolSizeButton);
        layout.addChild(toolSizePopup);

        toolSizeButton.setOnClickListener(view -> {
            while (toolSizePopup.bringToFront()) ;
            toolSizePopup.setVisible(true);
        });
        toolListLayout.addChild(toolSizeButton);

        // The canvas is made only once, so reopening the program keeps the drawing until finish
        // clears it.
        if (paintCanvas == null) {
            paintCanvas = new GLCanvas(640, 480);
            paintCanvas.getRenderTarget().setFormat(Format.RGB8);
            paintCanvas.clear(Color.WHITE);
        }

        layout.addChild(toolListLayout);

        BoxWidget separator2 = new BoxWidget(activity, 8, "100%");
        separator2.style.setBackgroundColor(0x00bcd4);
        layout.addChild(separator2);

        if (patternTexture == null) patternTexture = DataTexture.createStripeTexture(2, 16, 0xff455a64, 0xff546e7a);
        BoxWidget colorPaletteLayout = new BoxWidget(activity, 52, "100%");
        colorPaletteLayout.style.setBackgroundImage(patternTexture, true, true);
        colorPaletteLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        colorPaletteLayout.setAlignContent(FlexLayout.Alignment.CENTER);
        colorPaletteLayout.setSelectableGroup(true);
        for (int i = 0; i < colorPalette.length; i++) {
            final byte index = (byte) i; // Para o setOnClickListener poder usar
            BoxWidget colorWidget = new BoxWidget(activity, 40, 40);
            colorWidget.setMarginTop(5);
            colorWidget.setBorderWidth(6);

            int backgroundColor = colorPalette[index];

            final WidgetStyleList colorStyleList = new WidgetStyleList();
            colorStyleList.defaultStyle = new WidgetStyle()
                    .setBackgroundColor(backgroundColor)
                    .setBorderRadius(20)
                    .setBorderColor(backgroundColor);
            colorStyleList.selectedStyle = new WidgetStyle()
                    .setBackgroundColor(backgroundColor)
                    .setBorderRadius(20)
                    .setBorderColor(backgroundColor == 0xffffff ? 0 : 0xffffff);
            colorWidget.setStyleList(colorStyleList);
            colorWidget.setOnClickListener(view -> {
                colorWidget.requestDraw();
                this.colorIndex = index;
            });
            // Marks the swatch matching the stored colorIndex, so the palette shows the color that
            // will be used.
            if (colorIndex == index) colorWidget.setSelected(true);
            colorPaletteLayout.addChild(colorWidget);
        }

        layout.addChild(colorPaletteLayout);

        BoxWidget layout3 = new BoxWidget(activity, "100%", "100%");
        layout3.setPadding(20);
        layout3.style.setBackgroundColor(0xbdbdbd);
        layout.addChild(layout3);

        final ImageWidget imageWidget = new ImageWidget(activity, 640, 480);
        imageWidget.setTexture(paintCanvas.getRenderTarget());
        imageWidget.style.setBoxShadow(0, 0, 20, 0x000000, 0.4f);
        layout3.addChild(imageWidget);

        // A down sets both points to the touch, so the first pencil stamp is a single dot; moves
        // update only currPoint and only after a down; an up clears the flag. The event type is
        // stored after the switch for every event.
        imageWidget.setOnTouchListener(event -> {
            float x = event.getLocalX();
            float y = event.getLocalY();

            switch (event.type) {
                case TOUCH_DOWN:
                    toolSizePopup.setVisible(false);

                    // Any touch on the canvas also hides the tool size popup.
                    currPoint.set(x, y);
                    lastPoint.set(x, y);
                    imageWidget.requestDraw();

                    isTouchDown = true;
                    break;
                case TOUCH_MOVE:
                    if (isTouchDown) {
                        currPoint.set(x, y);
                        imageWidget.requestDraw();
                    }
                    break;
                case TOUCH_UP:
                    isTouchDown = false;
                    break;
            }
            currentEventType = event.type;
        });
    }

    @Override
    public boolean isUseShareButton() {
        return true;
    }

    @Override
    public void onShare() {
        MainActivity activity = minigame.getActivity();

        int[] argb = paintCanvas.getPixelsARGB(activity.getRenderer(), true);
        // A bitmap is built and shared only when the canvas pixels could be read.
        if (argb != null) {
            Bitmap bitmap = Bitmap.createBitmap(argb, paintCanvas.getWidth(), paintCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            FileManager.shareImage(minigame.getActivity(), bitmap);
        }
    }

    /**
     * Builds a 200 by 200 popup with one row per entry of toolSizes; each row holds a dark bar
     * whose height is that size in pixels, from 4 to 16. Clicking a row stores the size and hides
     * the popup.
     */
    private BoxWidget createToolSizePopup(BoxWidget anchor) {
        MainActivity activity = minigame.getActivity();

        BoxWidget popup = new BoxWidget(activity, 200, 200);
        popup.style.setBackgroundColor(0xeeeeee);
        popup.style.setBorderColor(0x00bcd4);
        popup.style.setBorderRadius(8);
        popup.style.setBoxShadow(5, 5, 10, 0x000000, 0.3f);
        popup.setBorderWidth(8);

        popup.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        popup.setAlignSelf(FlexLayout.AlignSelf.RIGHT_CENTER);
        popup.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        popup.setPadding(10);
        popup.setMarginLeft(10);
        popup.setAnchor(anchor);
        popup.setSelectableGroup(true);

        WidgetStyleList styleList = new WidgetStyleList();
        styleList.defaultStyle = new WidgetStyle().setBorderColor(0, 0.0f);
        styleList.selectedStyle = new WidgetStyle().setBackgroundColor(0xc9c9c9).setBorderColor(0, 0.4f);
        for (byte toolSize : toolSizes) {
            BoxWidget toolSizeButton = new BoxWidget(activity, "100%", "100%");
            toolSizeButton.setStyleList(styleList);
            toolSizeButton.setAlignContent(FlexLayout.Alignment.CENTER);
            toolSizeButton.setPadding(5);
            toolSizeButton.setBorderWidth(4);
            toolSizeButton.setOnClickListener(view -> {
                currentToolSize = toolSize;
                popup.setVisible(false);
            });
            // Preselects the row for the size active when the popup is built.
            if (toolSize == currentToolSize) toolSizeButton.setSelected(true);
            popup.addChild(toolSizeButton);

            BoxWidget toolSizePreview = new BoxWidget(activity, "100%", toolSize);
            toolSizePreview.style.setBackgroundColor(0x263238);
            toolSizeButton.addChild(toolSizePreview);
        }

        return popup;
    }

    /**
     * Restores the default tool, color and size and clears the canvas to white, but keeps the
     * canvas object, so the next init reuses it.
     */
    @Override
    public void finish() {
        colorIndex = 0;
        currentTool = tools[0];
        isTouchDown = false;
        currentToolSize = toolSizes[0];
        currentEventType = null;

        paintCanvas.clear(Color.WHITE);
    }

    @Override
    public void onExit() {
        super.onExit();

        // Both GPU resources are destroyed here, after the base class frees the icon.
        if (paintCanvas != null) paintCanvas.onDestroy();
        if (patternTexture != null) patternTexture.onDestroy();
    }
}
