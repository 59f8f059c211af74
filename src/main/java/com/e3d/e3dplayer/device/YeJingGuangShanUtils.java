/*
 * Detects grating-equipped models by Build.MODEL and switches or reads their liquid crystal
 * grating through one GPIO pin exposed in sysfs. control writes an out command to the mt_gpio pin
 * control file. isOpen reads the pin back, first from the standard gpio value file and then by
 * scanning the mt_gpio listing for fixed open and close patterns. Both act only when the model is
 * exactly N16; otherwise they return false without touching any file.
 */
package com.e3d.e3dplayer.device;

import android.content.Context;
import android.os.Build;

import com.pelvevik.base.utitls.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 液晶光栅
 */
public class YeJingGuangShanUtils {

    /**
     * 是否为液晶光栅
     */
    public static boolean isLiquidCrystalGrating() {
        // This is a prefix match, so N16 followed by any suffix counts here, whereas control and
        // isOpen require the model to equal N16 exactly.
        String[] arrayOfString = {"N16"};
        String model = Build.MODEL;
        for (String m : arrayOfString) {
            if (model.matches("^" + m + "(.*)")) {
                return true;
            }
        }

        return false;
    }

    /**
     * gpio控制
     * @param gpio GPIO号码
     * @param flag 1为开
     */
    private static boolean gpioControl(Context context, String gpio, String flag) {
        // For pin 126 and flag 1 the written text is out 126 1.
        String str = "out " + gpio + " " + flag;
        LogUtil.e("gpioControl--str--" + str);
        try {
            File file = new File("sys/devices/platform/pinctrl/mt_gpio");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(str);
                writer.flush();
            }
            // Returns true only when both the write and the closing of the writer succeed; any
            // IOException, such as a missing or unwritable file, yields false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("gpioControl--eee--" + e.getMessage());
        }
        return false;
    }

    /**
     * GPIO读取方法，用于判断液晶光栅的开关状态
     * @param gpio GPIO号码
     * @return 1表示开启，0表示关闭，-1表示读取失败
     */
    private static int gpioRead(String gpio) {
        // 方法1：尝试从 /sys/class/gpio 路径读取（标准GPIO路径）
        String gpioPath = "/sys/class/gpio/gpio" + gpio + "/value";
        File gpioFile = new File(gpioPath);

        if (gpioFile.exists() && gpioFile.canRead()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(gpioFile));
                String line = reader.readLine();
                reader.close();

                // An empty first line or a parse failure falls through to the mt_gpio scan; any
                // integer is returned as read, not only 0 or 1.
                if (line != null && !line.trim().isEmpty()) {
                    int value = Integer.parseInt(line.trim());
                    LogUtil.e("gpioRead--gpio:" + gpio + "--value:" + value);
                    return value;
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                LogUtil.e("gpioRead--eee--" + e.getMessage());
            }
        }

        // 方法2：从 /sys/devices/platform/pinctrl/mt_gpio 读取状态（备用方案）
        File mtGpioFile = new File("sys/devices/platform/pinctrl/mt_gpio");
        if (mtGpioFile.exists() && mtGpioFile.canRead()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(mtGpioFile));
                String line;
                // The trailing colon keeps pin 126 from matching lines for pins such as 1260.
                String gpioPrefix = gpio + ":";

                // 遍历所有行，查找匹配当前GPIO的行
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(gpioPrefix)) {
                        LogUtil.e("gpioRead--matched line:" + line);

                        // 判断开关状态的逻辑
                        // 开启状态的key字符串：0111000110
                        if (line.contains("0111000110")) {
                            reader.close();
                            LogUtil.e("gpioRead--gpio:" + gpio + "--value:1 (from mt_gpio, open pattern found)");
                            return 1; // 开启
                        }
                        // 关闭状态的key字符串：0100000110
                        else if (line.contains("0100000110")) {
                            reader.close();
                            LogUtil.e("gpioRead--gpio:" + gpio + "--value:0 (from mt_gpio, close pattern found)");
                            return 0; // 关闭
                        }
                    }
                }
                reader.close();
                LogUtil.e("gpioRead--gpio:" + gpio + "--no matching pattern found");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("gpioRead--eee--" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("gpioRead--unexpected error--" + e.getMessage());
            }
        } else {
            LogUtil.e("gpioRead--gpio file not exists or not readable: sys/devices/platform/pinctrl/mt_gpio");
        }

        // 读取失败，返回默认值
        LogUtil.e("gpioRead--gpio:" + gpio + "--读取失败");
        // -1 covers a missing or unreadable file, no matching line with either pattern, and read
        // errors.
        return -1;
    }

    /**
     * 液晶光栅的开关控制
     *
     * @param open true开false关
     */
    public static boolean control(Context context, boolean open) {
        if (Build.MODEL.equals("N16")){
            return gpioControl(context, LIQUID_CRYSTAL_GRATING_GPIO, open ? "1" : "0");
        }
        return false;
    }

    /**
     * 读取液晶光栅的开关状态
     * @return true表示开启，false表示关闭
     */
    public static boolean isOpen(){
        if (Build.MODEL.equals("N16")){
            int gpioValue = gpioRead(LIQUID_CRYSTAL_GRATING_GPIO);
            // Only 1 means open; 0, -1 and any other integer read from the value file all yield
            // false.
            if (gpioValue == 1) {
                return true;
            } else if (gpioValue == 0) {
                return false;
            } else {
                // GPIO读取失败，返回false
                LogUtil.e("isOpen--读取GPIO状态失败，返回false");
                return false;
            }
        }
        return false;
    }

    /**
     * Shared by control and isOpen so that writing and reading address the same pin.
     */
    private static final String LIQUID_CRYSTAL_GRATING_GPIO = "126";

}
