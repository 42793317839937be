/*
 * Holds the descriptive fields of one downloadable library. At construction it also checks whether
 * the library's zip is bundled in the app assets.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printhand.PrintHand;

import java.io.IOException;
import java.io.InputStream;

public class Library {
    private String id;
    private String name;
    private double size;
    private boolean sizeInMb;
    private boolean cpuSpecific;
    private boolean inAssetes;

    public Library(String id, String name, double size, boolean sizeInMb, boolean cpuSpecific, Context context) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.sizeInMb = sizeInMb;
        this.cpuSpecific = cpuSpecific;

        this.inAssetes = true;

        // The id must be at least five characters long. A "SANE|" prefix and the segment after it
        // are stripped from a local copy only, so getId still returns the full id.
        if (id.substring(0, 5).equals("SANE|")) {
            id = id.substring(id.indexOf("|", 5) + 1);
        }

        // The rest needs at least one '|'. For example "lib_foo|1.2-3" becomes
        // "lib_foo_1_2_3.zip", with "_" and the CPU ABI added before ".zip" when cpuSpecific is
        // set.
        String[] parts = id.split("\\|");

        String zipName = parts[0] + "_" + parts[1].replaceAll("\\.", "_").replaceAll("\\-", "_")
                + (cpuSpecific ? ("_" + PrintHand.getCPUABI(context, parts[0].startsWith("lib_"), parts[0].startsWith("drv_"))) : "") + ".zip";

        AssetManager am = context.getApplicationContext().getAssets();
        try {
            // The stream is opened only to test that the asset exists. Any IOException marks the
            // library as not bundled.
            InputStream is = am.open("data/" + zipName);
            is.close();
        } catch (IOException e) {
            inAssetes = false;
        }

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getSize() {
        return size;
    }

    public boolean isSizeInMb() {
        return sizeInMb;
    }

    public boolean isCpuSpecific() {
        return cpuSpecific;
    }

    public boolean isInAssets() {
        return inAssetes;
    }

}
