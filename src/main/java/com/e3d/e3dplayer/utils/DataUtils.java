/*
 * Holds stateless helpers for number formatting, input checks and time text: two-decimal rounding,
 * deep copy by serialization, phone, email and digit checks, 18-digit identity number validation,
 * compacting large numbers with the 万 and 亿 units, phone masking and duration strings. The
 * identity checks chain check, convertToNewCardNumber, validate, calculateVerifyCode and
 * getBirthDayPart. formatNewBigNum and formatMTNum feed the private changeNum, which repeats the
 * formatBigNum logic. The duration helpers read unit labels from AppE3D's string resources.
 */
package com.e3d.e3dplayer.utils;

import android.text.TextUtils;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUtils {

    private static final int NEW_CARD_NUMBER_LENGTH = 18;
    private static final int OLD_CARD_NUMBER_LENGTH = 15;
    /**
     * Birth dates must fall after this fixed instant for validate to accept them.
     */
    private static final Date MINIMAL_BIRTH_DATE = new Date(-2209017600000L);
    /**
     * Check characters indexed by the weighted digit sum modulo 11; a remainder of 2 gives X,
     * which must be upper case because validate compares characters exactly.
     */
    private static final char[] VERIFY_CODE = {'1', '0', 'X', '9', '8', '7', '6',
            '5', '4', '3', '2'};
    /**
     * One weight for each of the first 17 digits, applied in order by calculateVerifyCode.
     */
    private static final int[] VERIFY_CODE_WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6,
            3, 7, 9, 10, 5, 8, 4, 2};
    private static final String BIRTH_DATE_FORMAT = "yyyyMMdd";

    public static double format(String value){
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(dfs);
        // Rounds to two decimals with DecimalFormat's default half-even mode, then parses back;
        // the forced '.' separator keeps parseDouble working in locales that write a comma, so
        // "3.14159" gives 3.14.
        return Double.parseDouble(decimalFormat.format(Double.parseDouble(value)));
    }

    public static float formatFloat(String value){
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(dfs);
        // Same rounding as format, but the two-decimal text is parsed as a float, so the result
        // has float precision.
        return Float.parseFloat(decimalFormat.format(Double.parseDouble(value)));
    }

    /**
     * 深复制（序列化方式）
     */
    public static <T> T cloneObject(T obj) {
        // Copies by writing the object to an in-memory stream and reading it back, so obj and
        // everything it references must be Serializable; any IO or class-loading failure is
        // printed and null is returned.
        Object cloneObj = null;
        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = null;
        ObjectInputStream ois = null;
        ByteArrayInputStream bis = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            bis = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bis);
            cloneObj = ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null)
                    oos.close();
                if (ois != null)
                    ois.close();
                if (bos != null)
                    bos.close();
                if (bis != null)
                    bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (T) cloneObj;
    }

    public static boolean isMobile(String mobiles) {
        // Accepts exactly 11 characters: a 1, then one character from the bracketed class, then
        // nine digits.
        Pattern p = Pattern.compile("^[1][3,4,5,7,8,9][0-9]{9}$"); // 验证手机号
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * function:获取0-100之间的随机数
     */
    public static int random100(){

        // Math.random is in [0,1), so after scaling by 100 and truncating the result is 0 to 99.
        Double aa = new Double(Math.random()*(100));
        return aa.intValue();

    }

    /**
     * function:数字处理，大数据简化
     */
    public static String formatBigNum(String mon) {
        if (TextUtils.isEmpty(mon)) {
            return mon;
        }
        // Values of four characters or fewer, such as "9999", come back unchanged.
        if (mon.length() <= 4) {
            return mon;
        }
        try {
            StringBuffer stringBuffer = new StringBuffer();
            // Only plain digit strings go on; a sign, decimal point or separator returns the input
            // as it is.
            if (!isNumeric(mon)) {
                return mon;
            }
            BigDecimal TENTHOUSAND = new BigDecimal("10000");
            BigDecimal HUNDREDMILLION = new BigDecimal("100000000");
            BigDecimal decimal = new BigDecimal(mon);
            String tempString;
            String wanying;
            // In effect anything below 100000000 is shown in 万, divided by 10000, and anything
            // from 100000000 up in 亿.
            if (decimal.compareTo(TENTHOUSAND) == 0 && decimal.compareTo(TENTHOUSAND) == 1
                    || decimal.compareTo(HUNDREDMILLION) == -1) {
                // The division is exact because both divisors are powers of ten, so "123456" gives
                // 12.3456 with no rounding mode needed.
                tempString = decimal.divide(TENTHOUSAND) + "";
                wanying = "万";
            } else if(decimal.compareTo(HUNDREDMILLION) == 0 ||
                    decimal.compareTo(HUNDREDMILLION) == 1){
                tempString = decimal.divide(HUNDREDMILLION) + "";
                wanying = "亿";
            } else {
                return mon;
            }
            if(!"".equals(tempString)){
                int index = tempString.indexOf(".");
                if(index == -1){
                    stringBuffer.append(tempString).append(wanying);
                }else{
                    // Keeps one decimal digit by truncation and drops it when it is 0: 12.3456
                    // gives "12.3万", 1.05 gives "1万", and 250000000 gives "2.5亿".
                    String compare = tempString.substring(index+1,index+2);
                    if(!compare.equals("0")){
                        stringBuffer.append(tempString.substring(0,index+2))
                                .append(wanying);
                    }else{
                        stringBuffer.append(tempString.substring(0,index))
                                .append(wanying);
                    }
                }
            }
            if (stringBuffer.length() == 0) {
                return mon;
            } else {
                return stringBuffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mon;
    }
    /**
     * 检测String是否全是数字
     */
    public static boolean isNumeric(String str) {
        // Scans from the last character backwards and stops at the first non-digit; the empty
        // string returns true. Character.isDigit also accepts non-ASCII digits, unlike
        // isNormalNumeric.
        int i = str.length();
        do {
            if (--i < 0) {
                return true;
            }
        } while (Character.isDigit(str.charAt(i)));
        return false;
    }

    public static boolean check(String idcard) {
        if(idcard != null) {
            String card = idcard.trim();
            // A 15-character number is widened to 18 first, so both lengths go through the same
            // validate.
            if(OLD_CARD_NUMBER_LENGTH == card.length()) {
                card = convertToNewCardNumber(card);
            }

            return validate(card);
        }
        return false;
    }

    public static boolean validate(String idcard) {
        boolean bCorrect = true;
        // Wrong lengths fail here; null or input under 14 characters then throws in
        // getBirthDayPart, and the catch turns that into false.
        boolean bValid = idcard != null && NEW_CARD_NUMBER_LENGTH == idcard.length();

        int i;
        for(i = 0; bValid && i < 17; ++i) {
            char dateFormat = idcard.charAt(i);
            // 48 to 57 are the ASCII codes of '0' to '9', so only ASCII digits pass in the first
            // 17 places.
            bValid = bValid && dateFormat >= 48 && dateFormat <= 57;
        }

        // Short-circuiting skips the checksum once an earlier test has failed, so
        // calculateVerifyCode only sees 17 leading digits.
        bValid = bValid && calculateVerifyCode(idcard) == idcard.charAt(17);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(BIRTH_DATE_FORMAT);
            Date d = sdf.parse(getBirthDayPart(idcard));
            bValid = bValid && d != null && d.before(new Date()) && d.after(MINIMAL_BIRTH_DATE);
            String oldDay = getBirthDayPart(idcard);
            String deleteDay = sdf.format(d);
            // Formatting the parsed date back and comparing it with the original eight digits
            // rejects dates the lenient parser rolled over, such as 19990231 turning into
            // 19990303.
            bCorrect = bValid && oldDay.equals(deleteDay);
            return bCorrect;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String getBirthDayPart(String idcard) {
        // Characters 6 to 13 hold the birth date as yyyyMMdd.
        return idcard.substring(6, 14);
    }

    private static char calculateVerifyCode(CharSequence idcard) {
        int sum = 0;

        for(int i = 0; i < 17; ++i) {
            int num = idcard.charAt(i) - 48;
            sum += num * VERIFY_CODE_WEIGHT[i];
        }

        // For example a weighted sum of 200 leaves 200 % 11 = 2, so the check character is X.
        return VERIFY_CODE[sum % 11];
    }

    /**
     * Builds the 18-character form: the first 6 characters, then "19" to make the two-digit year
     * four digits, then the remaining 9, then the computed check character.
     */
    private static String convertToNewCardNumber(String oldIDCard) {
        StringBuilder idcard = new StringBuilder(NEW_CARD_NUMBER_LENGTH);
        idcard.append(oldIDCard.substring(0, 6));
        idcard.append("19");
        idcard.append(oldIDCard.substring(6));
        char verifyCode = calculateVerifyCode(idcard);
        idcard.append(verifyCode);
        return idcard.toString();
    }

    public static String formatNewBigNum(String mon) {
        return formatMTNum(mon);
    }

    public static String formatMTNum(String num) {
        if (TextUtils.isEmpty(num)) {
            return num;
        }

        // With a decimal point, an integer part under five characters returns the whole input,
        // fraction included, as with "1234.56"; longer ones are compacted without the fraction, so
        // "12345.67" gives "1.2万".
        if (num.contains(".")) {
            StringTokenizer st = new StringTokenizer(num, ".");
            String[] sts = new String[2];
            int index = 0;
            while (st.hasMoreTokens()) {
                sts[index] = st.nextToken();
                index++;
            }
            String integerPart = sts[0];
            if (integerPart.length() < 5) {
                return num;
            }
            return changeNum(integerPart);
        }
        return changeNum(num);

    }

    /**
     * Same compaction as formatBigNum, minus its empty-input check, which formatMTNum has already
     * made.
     */
    private static String changeNum(String mon) {
        if (mon.length() <= 4) {
            return mon;
        }
        try {
            StringBuffer stringBuffer = new StringBuffer();
            if (!isNumeric(mon)) {
                return mon;
            }
            BigDecimal TENTHOUSAND = new BigDecimal("10000");
            BigDecimal HUNDREDMILLION = new BigDecimal("100000000");
            BigDecimal decimal = new BigDecimal(mon);
            String tempString;
            String wanying;
            if (decimal.compareTo(TENTHOUSAND) == 0 && decimal.compareTo(TENTHOUSAND) == 1
                    || decimal.compareTo(HUNDREDMILLION) == -1) {
                tempString = decimal.divide(TENTHOUSAND) + "";
                wanying = "万";
            } else if(decimal.compareTo(HUNDREDMILLION) == 0 ||
                    decimal.compareTo(HUNDREDMILLION) == 1){
                tempString = decimal.divide(HUNDREDMILLION) + "";
                wanying = "亿";
            } else {
                return mon;
            }
            if(!"".equals(tempString)){
                int index = tempString.indexOf(".");
                if(index == -1){
                    stringBuffer.append(tempString).append(wanying);
                }else{
                    String compare = tempString.substring(index+1,index+2);
                    if(!compare.equals("0")){
                        stringBuffer.append(tempString.substring(0,index+2))
                                .append(wanying);
                    }else{
                        stringBuffer.append(tempString.substring(0,index))
                                .append(wanying);
                    }
                }
            }
            if (stringBuffer.length() == 0) {
                return mon;
            } else {
                return stringBuffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mon;
    }

    public static boolean isNormalNumeric(String str) {
        // Matches only ASCII digits, and the * also accepts the empty string, which returns true.
        Pattern pattern = Pattern.compile("[0-9]*");
        if(pattern.matcher(str).matches() == false){
            //不是数字
            return false;
        }else{
            return true;
        }
    }

    public static boolean isEmail(String strEmail) {
        String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        if (TextUtils.isEmpty(strPattern)) {
            return false;
        } else {
            return strEmail.matches(strPattern);
        }
    }

    public static String phone2Hide(String phone){
        if(phone.length() < 11){
            return phone;
        }
        // Keeps the first 3 and last 4 characters: "13812345678" becomes "138 **** 5678".
        return phone.substring(0,3)+" **** "+phone.substring(phone.length()-4,phone.length());
    }

    /**
     * function:将毫秒转换成时间格式
     */
    public static String getTimeStr(long pt) {
        long sec = 0;
        int day = 0;
        int hour = 0;
        int min = 0;
        int remainSec = 0;
        // Milliseconds are truncated to whole seconds and split into days, hours, minutes and
        // seconds; all four units appear even when zero, and 90061000 ms gives 1 of each.
        sec = pt/1000;
        day = (int)(sec / 86400); //24*60*60
        hour = (int)((sec % 86400) / 3600);
        min = (int)((sec % 3600) / 60);
        remainSec = (int)(sec % 60);

        return day+ AppE3D.getInstance().getString(R.string.day)+ hour+AppE3D.getInstance().getString(R.string.hour)+min+AppE3D.getInstance().getString(R.string.minute)+remainSec+AppE3D.getInstance().getString(R.string.second);
    }
    public static String getTime1Str(long miss){

        int day,hour,min,sec;

        // The int constant 86400000 for a day fits in int and is widened to long against miss, so
        // the division runs in long arithmetic.
        day = (int) (miss / (1000 * 60 * 60 * 24));

        hour = (int) (miss % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));

        min = (int) (miss % (1000 * 60 * 60 ) / (1000 * 60));

        sec = (int) (miss % (1000 * 60 ) / (1000));
        String allTime= "";
        // Zero units are left out: 3661000 ms gives 1 hour, 1 minute and 1 second with no day
        // part, and anything under one second falls through to the "0" seconds text below.
        if(day!=0){
            allTime= day+AppE3D.getInstance().getString(R.string.day);
        }
        if(hour!=0){
            allTime+= hour+AppE3D.getInstance().getString(R.string.hour);
        }
        if(min!=0){
            allTime+= min+AppE3D.getInstance().getString(R.string.minute);

        }
        if(sec!=0){
            allTime+= sec+AppE3D.getInstance().getString(R.string.second);

        }
        if (TextUtils.isEmpty(allTime)){
            allTime="0"+ AppE3D.getInstance().getString(R.string.second);
        }
        return allTime;
    }
}
