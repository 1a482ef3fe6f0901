/*
 * Gathers device hardware facts to decide feature support: total memory from /proc/meminfo, the
 * first CPU's maximum frequency by running cat on its sysfs file, and the core count from the cpuN
 * directories. isGestureSupport combines all three. Per-model gravity sensor parameters come from
 * a static map that stays empty until init() runs, so before that every model gets the default
 * array.
 */
package com.lenovo.aura.mumd;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

public class PhoneIdentifier {
    
    private static HashMap<String, double[]> sGSensorParameters = new HashMap<String, double[]>();
    private static double [] sDefaultGSensorParameters = {0.4, 0.4, 0.4, 5};

    public static void init()
    {
       sGSensorParameters.put("Lenovo S960", new double[]{0.25, 0.25, 0.4, 5});
       sGSensorParameters.put("Lenovo K910", new double[]{0.2, 0.2, 0.4, 5});
    }

    public static boolean isInSupportList()
    {
        return true;
    }

    public static boolean isHighLevel()
    {
        return false;
    }

    public static boolean isGestureSupport()
    {
        // All three thresholds must hold. A failed read gives 0 memory, 0 frequency or 1 core, so
        // any failure makes this false.
        return getTotalMemory() >= 1.5 &&
               getMaxCpuFreq() >= 1.4 && getNumCores()>=4;
    }

    public static double[] getGSensorParameters()
    {
        // The lookup is keyed by Build.MODEL, so only exact model strings match.
        return sGSensorParameters.containsKey(Build.MODEL)?
               sGSensorParameters.get(Build.MODEL) : sDefaultGSensorParameters;
    }

    //Unit Gb
    public static double getTotalMemory(){
        double totalMemory = 0;
        String memInfoPath = "/proc/meminfo";
        String firstLine;
        StringBuilder szTotal = new StringBuilder();

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            firstLine = reader.readLine();
            reader.close();
            // The first line is expected to hold the total in kB, and every digit in it is joined,
            // so any other digit on that line would corrupt the number. A null line throws here,
            // is caught, and 0 is returned.
            char[] chars = firstLine.toCharArray();
            for (char c : chars) {
                if (c >= '0' && c <= '9')
                    szTotal.append(c);
            }
            // kB divided by 1024² gives GB, e.g. 2048000 / 1048576 ≈ 1.95.
            totalMemory = Double.valueOf(szTotal.toString())/(1024.0*1024.0);
            Log.i("testmdmi","totalMemory=="+totalMemory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalMemory;
    }

    //Unit GHZ
    public static double getMaxCpuFreq() {
        double maxFreq = 0;
        StringBuilder result = new StringBuilder();
        String[] args = { "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
        ProcessBuilder cmd = new ProcessBuilder(args);
        try {
            Process process = cmd.start();
            InputStream inputStream = process.getInputStream();
            byte[] buff = new byte[24];

            int n;
            while ((n = inputStream.read(buff)) != -1) {
                result.append(new String(buff, 0, n));
            }
            inputStream.close();
        } catch (IOException ex) {
            return maxFreq;
        }
        if (result.toString().length() >= 7)
        {
            // The value is in kHz, e.g. "1400000\n": the trimmed length is 7, so pos is 1 and
            // "1.400000\n" parses to 1.4 GHz once Double.valueOf trims the newline.
            int pos = result.toString().trim().length()-6;
            result.insert(pos, ".");
            maxFreq = Double.valueOf(result.toString());
        }

        return maxFreq;
    }

    public static int getNumCores()
    {
        int cores;
        try
        {
           File dir = new File("/sys/devices/system/cpu/");
           class CpuFilter implements FileFilter
	   {
              public boolean accept(File pathname)
              {
                 // The pattern matches only cpu0 to cpu9, so cpufreq, cpuidle and cpu10 and above
                 // are not counted.
                 if(Pattern.matches("cpu[0-9]", pathname.getName()))
                 {
                    return true;
                 }
                 return false;
               }
            }
            // If listFiles returns null, the length access throws and the catch falls back to 1
            // core.
            File[] files = dir.listFiles(new CpuFilter());
            Log.i("testmdmi","NumCores=="+files.length);
            cores = files.length;
        }
        catch(Exception e)
        {
            cores = 1;
        }
        return cores;
    }

}
