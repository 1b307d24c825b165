package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * String helpers: joining shader lines, padding, gzip packing and small tests.
 */
public class StringUtils {
    private static final char[] UUID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Joins lines with '\n', as the shader sources are written.
     */
    public static String join(String... lines) {
        return join(lines, '\n');
    }

    public static String join(String[] items, char separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(items[i]);
        }
        return builder.toString();
    }

    /**
     * Gzips UTF-8 text and returns it in base64 (no line wraps), so it can be stored in JSON.
     */
    public static String gzCompress(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverses gzCompress. Returns null when data is not base64 gzip data.
     */
    public static String gzDecompress(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Pads String.valueOf(value) on the left with ch up to length characters.
     */
    public static String padStart(Object value, int length, char ch) {
        StringBuilder builder = new StringBuilder();
        String text = String.valueOf(value);
        for (int i = text.length(); i < length; i++) builder.append(ch);
        return builder.append(text).toString();
    }

    public static String padEnd(Object value, int length, char ch) {
        StringBuilder builder = new StringBuilder(String.valueOf(value));
        while (builder.length() < length) builder.append(ch);
        return builder.toString();
    }

    /**
     * Whether the regular expression matches anywhere in text.
     */
    public static boolean test(String regex, String text) {
        return Pattern.compile(regex).matcher(text).find();
    }

    public static boolean equalsAny(String text, String... values) {
        for (String value : values) {
            if (value.equals(text)) return true;
        }
        return false;
    }

    /**
     * An 8-character random id of digits and ASCII letters.
     */
    public static String randomShortUUID() {
        char[] chars = new char[8];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = UUID_CHARS[random.nextInt(UUID_CHARS.length)];
        }
        return new String(chars);
    }

    /**
     * Upper-cases the first letter of every word, a word being a run of letters: "road_curve"
     * gives "Road_Curve".
     */
    public static String upperCaseWords(String text) {
        char[] chars = text.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (wordStart) chars[i] = Character.toUpperCase(chars[i]);
                wordStart = false;
            } else {
                wordStart = true;
            }
        }
        return new String(chars);
    }

    /**
     * "PinballMachine" gives "pinball_machine".
     */
    public static String toLowerUnderscoreCase(String text) {
        return text.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ENGLISH);
    }

    public static int countChars(String text, char ch) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ch) count++;
        }
        return count;
    }

    /**
     * Groups the integer digits of a number string by thousands and keeps the fraction as typed:
     * "-1234567.50" gives "-1,234,567.50". A string that is not a number is returned as is.
     */
    public static String formatNumber(String number) {
        int start = number.startsWith("-") ? 1 : 0;
        int point = number.indexOf('.');
        int end = point < 0 ? number.length() : point;
        if (end == start || !isInteger(number.substring(start, end))) return number;
        StringBuilder builder = new StringBuilder(number.substring(0, start));
        for (int i = start; i < end; i++) {
            if (i > start && (end - i) % 3 == 0) builder.append(',');
            builder.append(number.charAt(i));
        }
        return builder.append(number.substring(end)).toString();
    }

    /**
     * The string resource whose name is name, or name itself when there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }

    public static String insert(int index, char ch, String text) {
        return text.substring(0, index) + ch + text.substring(index);
    }

    /**
     * Whether text is an optionally signed run of decimal digits.
     */
    public static boolean isInteger(String text) {
        return text.matches("[-+]?[0-9]+");
    }

    /**
     * Line feeds, carriage returns, the Unicode line and paragraph separators, and U+FFFB, the
     * marker the word wrapping inserts at its breaks.
     */
    public static boolean isLineSeparator(char ch) {
        return ch == '\n' || ch == '\r' || ch == '\u2028' || ch == '\u2029' || ch == '\ufffb';
    }
}
