package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class H7ScratchRenderTest {
    @Test
    public void render() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        GLCanvas canvas = new GLCanvas(1024, 640);
        BoxWidget desktop = new BoxWidget(c, 1024, 640);
        desktop.style.setBackgroundColor(0x01579b);
        desktop.setAlignContent(FlexLayout.Alignment.CENTER);
        desktop.setJustifyContent(FlexLayout.Alignment.CENTER);
        FlexLayout today = new FlexLayout("100%", "auto");
        today.setAlignContent(FlexLayout.Alignment.CENTER);
        today.setMarginTop(100);
        today.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        today.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        desktop.addChild(today);
        ClockWidget clock = new ClockWidget(c, 140f, 140f);
        clock.setMarginBottom(10);
        today.addChild(clock);
        TextWidget date = new TextWidget(c);
        date.setText("Tue, 17 Dec 2024");
        date.setTextSize(30);
        date.style.setColor(0xffffff);
        today.addChild(date);

        BoxWidget window = new BoxWidget(c, 340, 500);
        window.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        window.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        window.setAlignSelf(FlexLayout.AlignSelf.LEFT_CENTER);
        window.style.setBackgroundColor(0xcfd8dc);
        window.style.setBoxShadow(0, 0, 20, 0, .6f);
        window.setBorderWidth(2);
        window.style.setBorderColor(0x455a64);
        BoxWidget header = new BoxWidget(c, "100%", 64f);
        header.setAlignContent(FlexLayout.Alignment.CENTER);
        header.setPaddingLeft(10);
        header.style.setBackgroundLinearGradient(90, 0xeceff1, 0xcfd8dc);
        window.addChild(header);
        TextWidget title = new TextWidget(c, "100%", "auto");
        title.setTextSize(30);
        title.setText("Calculator");
        header.addChild(title);
        BoxWidget main = new BoxWidget(c, "100%", "100%");
        main.setMargin(0, 10, 10, 10);
        main.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        main.style.setBackgroundColor(0xffffff);
        window.addChild(main);
        TextWidget display = new TextWidget(c, "100%", 100f);
        display.setJustifyContent(FlexLayout.Alignment.END);
        display.setAlignContent(FlexLayout.Alignment.CENTER);
        display.style.setBackgroundColor(0x212121);
        display.style.setColor(0xffffff);
        display.setTextSize(44);
        display.setText("1234");
        display.setPadding(0, 10, 0, 10);
        main.addChild(display);
        String[][] rows = {{"7", "8", "9", "÷"}, {"C", "="}};
        for (String[] row : rows) {
            FlexLayout line = new FlexLayout("100%", "30%");
            line.setAlignContent(FlexLayout.Alignment.CENTER);
            main.addChild(line);
            for (String v : row) {
                ButtonWidget b = new ButtonWidget(c, "100%", "100%");
                b.setText(v);
                b.setMargin(5);
                line.addChild(b);
            }
        }
        desktop.addChild(window);

        BoxWidget cal = new CalendarWidget(c, "100%", "100%");
        BoxWidget calWindow = new BoxWidget(c, 300, 300);
        calWindow.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        calWindow.setAlignSelf(FlexLayout.AlignSelf.RIGHT_CENTER);
        calWindow.style.setBackgroundColor(0xffffff).setBorderRadius(10);
        calWindow.addChild(cal);
        desktop.addChild(calWindow);

        TextWidget note = new TextWidget(c, 250f, 150f);
        note.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        note.setAlignSelf(FlexLayout.AlignSelf.CENTER_TOP);
        note.style.setBackgroundColor(0xfff9c4);
        note.setTextSize(22);
        note.setPaddingLeft(10);
        note.setWordWrap(true);
        note.setShowLines(true);
        note.setEditable(true);
        note.setFocused(true);
        note.setText("A note that wraps over several lines here");
        desktop.addChild(note);

        desktop.update();
        desktop.draw(0.016f, canvas);
        Field f = GLCanvas.class.getDeclaredField("bitmap");
        f.setAccessible(true);
        Bitmap b = (Bitmap) f.get(canvas);
        Matrix m = new Matrix();
        m.setScale(1, -1);
        Bitmap out = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
        try (FileOutputStream o = new FileOutputStream("/tmp/h7_desktop.png")) {
            out.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
