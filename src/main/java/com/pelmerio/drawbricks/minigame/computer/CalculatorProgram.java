/*
 * Runs a four-function calculator inside a desktop window: init builds a display above a grid of
 * buttons, and each button's click listener edits the shared previous value, current value and
 * pending operator. Values stay strings so typed digits append directly; they are parsed to
 * doubles only for arithmetic, and setCurrentValue and setDisplayValue turn results back into
 * text.
 */
package com.pelmerio.drawbricks.minigame.computer;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.ButtonWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.drawbricks.MainActivity;

import java.math.BigDecimal;

class CalculatorProgram extends Program {
    /**
     * Each inner array becomes one row of equal-width buttons; the operator labels use the Unicode
     * signs ÷, ×, − and +, which must match operators and the cases in calculate exactly.
     */
    private final String[][] buttons = {
            {"7", "8", "9", "÷"},
            {"4", "5", "6", "×"},
            {"1", "2", "3", "−"},
            {"+/−", "0", ".", "+"},
            {"C", "="}
    };
    private final String[] operators = new String[]{"÷", "×", "−", "+"};
    /**
     * Caps how many characters can be typed into currentValue; results written by setCurrentValue
     * are not held to it.
     */
    private final byte maxLength = 9;
    private String previousValue = "0";
    private String currentValue = "0";
    private String displayValue = "0";
    private String currentOperation = null;
    private boolean awaitingOperand = false;
    private TextWidget displayWidget;

    public CalculatorProgram(ComputerMinigame minigame) {
        super(minigame);
    }

    /**
     * Shortens only the shown text: a value longer than maxLength keeps its first maxLength + 1
     * characters, so "3.14159265358" becomes "3.14159265" (10 characters).
     */
    private String removeExcessDigits(String value) {
        if (value.length() <= maxLength) return value;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i <= maxLength; i++) {
            stringBuilder.append(value.charAt(i));
        }
        return stringBuilder.toString();
    }

    /**
     * Truncates a copy, so currentValue keeps full precision for the next calculation.
     */
    private void setDisplayValue() {
        displayValue = StringUtils.formatNumber(removeExcessDigits(currentValue));
        displayWidget.setText(displayValue);
    }

    /**
     * Only the first operator of a chain moves currentValue into previousValue and starts a fresh
     * operand; while one is pending, another press just swaps it, so 5 then + then × leaves 5 ×
     * waiting for the next number.
     */
    private void setOperation(String value) {
        if (currentOperation == null) {
            setDisplayValue();
            previousValue = currentValue;
            currentValue = "0";
            awaitingOperand = true;
        }
        currentOperation = value;
    }

    /**
     * Applies the pending operator, then clears it so a repeated '=' only redisplays; division by
     * zero gives infinity, which setCurrentValue turns into 0, so 5 ÷ 0 = shows 0.
     */
    private void calculate() {
        if (currentOperation != null) {
            double previousVal = Double.parseDouble(previousValue);
            double currentVal = Double.parseDouble(currentValue);
            double result = 0;
            switch (currentOperation) {
                case "÷":
                    result = previousVal / currentVal;
                    break;
                case "×":
                    result = previousVal * currentVal;
                    break;
                case "−":
                    result = previousVal - currentVal;
                    break;
                case "+":
                    result = previousVal + currentVal;
                    break;
            }
            setCurrentValue(result);
            currentOperation = null;
        }
        setDisplayValue();
    }

    /**
     * Clears state only; the C button calls setDisplayValue afterwards to refresh the widget.
     */
    private void reset() {
        previousValue = "0";
        currentValue = "0";
        currentOperation = null;
        awaitingOperand = false;
        displayValue = "0";
    }

    @Override
    public void init(FlexLayout mainLayout) {
        MainActivity activity = minigame.getActivity();
        mainLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);

        displayWidget = new TextWidget(activity, "100%", 100f);
        displayWidget.setJustifyContent(FlexLayout.Alignment.END);
        displayWidget.setAlignContent(FlexLayout.Alignment.CENTER);
        displayWidget.style.setBackgroundColor(0x212121);
        displayWidget.style.setColor(0xffffff);
        displayWidget.setTextSize(44);
        displayWidget.setText(displayValue);
        displayWidget.setPadding(0, 10, 0, 10);
        mainLayout.addChild(displayWidget);

        BoxWidget buttonsLayout = new BoxWidget(activity, "100%", "100%");
        buttonsLayout.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        buttonsLayout.style.setBackgroundColor(0x78909c);
        buttonsLayout.setPadding(5);
        mainLayout.addChild(buttonsLayout);

        for (String[] buttons : buttons) {
            FlexLayout lineLayout = new FlexLayout("100%", "20%");
            lineLayout.setAlignContent(FlexLayout.Alignment.CENTER);
            lineLayout.setPaddingTop(5);
            lineLayout.setPaddingBottom(5);
            buttonsLayout.addChild(lineLayout);

            for (String value : buttons) {
                ButtonWidget buttonWidget = new ButtonWidget(activity, "100%", "100%");
                buttonWidget.setText(value);
                boolean isOperator = ArrayUtils.contains(operators, value);

                buttonWidget.setMargin(5);
                buttonWidget.style.setBackgroundLinearGradient(
                        90,
                        isOperator ? 0xffa726 : 0xcfd8dc,
                        isOperator ? 0xff9800 : 0xb0bec5
                );

                buttonWidget.setOnClickListener(v -> {
                    // A digit replaces a lone "0" instead of appending, so 0 then 7 gives "7";
                    // once currentValue is maxLength characters long, further digits are ignored.
                    if (value.matches("[0-9]")) {
                        awaitingOperand = false;
                        if (currentValue.length() < maxLength) {
                            currentValue = !currentValue.equals("0") ? (currentValue + value) : value;
                            setDisplayValue();
                        }
                    } else if (isOperator) {
                        // Right after an operator awaitingOperand is true, so a second operator
                        // skips calculate rather than combining previousValue with the placeholder
                        // 0; after 5 + 3, pressing + computes 8 and starts the next operand.
                        if (!awaitingOperand) calculate();
                        setOperation(value);
                    } else if (value.equals("C")) {
                        reset();
                        setDisplayValue();
                    } else if (value.equals("%")) {
                        setCurrentValue(Double.parseDouble(currentValue) / 100);
                        setDisplayValue();
                    } else if (value.equals("+/−")) {
                        // Negation goes through a double, which also normalizes the text: "5."
                        // becomes "-5".
                        setCurrentValue(Double.parseDouble(currentValue) * -1);
                        setDisplayValue();
                    } else if (value.equals(".")) {
                        awaitingOperand = false;
                        // A dot is appended only when StringUtils.isInteger accepts the current
                        // text and there is room for it.
                        if (StringUtils.isInteger(currentValue) && currentValue.length() < maxLength) {
                            currentValue += ".";
                        }
                        setDisplayValue();
                    } else if (value.equals("=")) {
                        calculate();
                    }
                });
                lineLayout.addChild(buttonWidget);
            }
        }
    }

    /**
     * Non-finite results become 0. Whole numbers drop the ".0" (8.0 gives "8"); other values use
     * BigDecimal.toPlainString to avoid exponent notation. The int cast saturates outside the int
     * range, so 3e9 fails the whole-number test and prints as "3000000000" via BigDecimal.
     */
    private void setCurrentValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0;
        }
        double tmp = (int) value;
        currentValue = (value == (int) tmp) ? String.valueOf((int) tmp) : BigDecimal.valueOf(value).toPlainString();
    }

    /**
     * Clears the calculation when the window closes so the next run starts at 0.
     */
    @Override
    public void finish() {
        reset();
    }

    @Override
    public int getWindowHeight() {
        return 500;
    }

    @Override
    public int getWindowWidth() {
        return 340;
    }
}
