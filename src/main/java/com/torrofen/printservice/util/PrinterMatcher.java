/*
 * Decides whether two discovered printers are the same device. matches first rejects pairs whose
 * types differ unless both are 0, 9 or 10, then switches on the first printer's type to one rule.
 * Most rules compare the first id of each printer, or the model together with the title or owner
 * name. Types 0, 9 and 10 go through matchesByServiceName, which tries shared id prefixes, then
 * host overlap via matchesAnyAddress, then brand and model parts built by splitNameParts and
 * normalizeName. The static loose flag is shared by all calls and changes only the shared-host
 * branch.
 */
package com.torrofen.printservice.util;

import android.util.Pair;

import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.devices.DeviceAddress;

import java.util.List;

/**
 * PrinterMatcher implements printer equivalence logic for deduplication.
 *
 * The matching strategy depends on the printer type:
 *
 * <ul>
 *   <li><b>Types 0, 9 and 10</b> — match by normalized service name, with fallback
 *       to shared address and name-part heuristics. These three types are
 *       considered compatible with each other.</li>
 *   <li><b>Type 2</b> — match by model and title (case-insensitive).</li>
 *   <li><b>Type 3</b> — match by model and owner name (case-insensitive).</li>
 *   <li><b>Type 11</b> — match every pair of printers regardless of identifier.</li>
 *   <li><b>Types 1, 4, 5, 6, 7, 8 and 12</b> — match by the first entry in the ID set.</li>
 * </ul>
 *
 * In "loose" mode, any shared address is enough for a match.
 */
public class PrinterMatcher {

    /**
     * When true, matching is more permissive: any address overlap causes a match
     * regardless of name differences.
     */
    private static boolean loose = false;

    /**
     * Controls the looseness of printer matching.
     * @param enabled true for loose matching
     */
    public static void setLoose(boolean enabled) {
        // Static, so the setting applies to every later matches call until it is changed again.
        loose = enabled;
    }

    /**
     * Determine whether two printers represent the same physical device.
     * Dispatches to type-specific matching logic based on the printer's type field.
     *
     * @param printer the first printer to compare
     * @param otherPrinter the second printer to compare
     * @return true if the two printers should be considered the same device
     */
    public static boolean matches(Printer printer, Printer otherPrinter) {

        // Any type difference other than two of 0, 9 and 10 ends here, so the switch only sees
        // pairs of equal type or of those three.
        if (!isCompatibleType(printer, otherPrinter)) {
            return false;
        }

        // Dispatch uses only the first printer's type; mixed 0/9/10 pairs land in
        // matchesByServiceName either way, so argument order does not change the rule chosen.
        switch (printer.type) {
            case 1:
                return matchesFirstEntry(printer, otherPrinter);

            case 2:
                return matchesMakeAndModel(printer, otherPrinter);

            case 3:
                return matchesMakeAndUrl(printer, otherPrinter);

            case 4:
                return matchesFirstKey(printer, otherPrinter);

            case 5:
                return matchesFirstService(printer, otherPrinter);

            case 6:
                return matchesFirstHost(printer, otherPrinter);

            case 7:
                return matchesFirstUri(printer, otherPrinter);

            case 8:
                return matchesFirstAlias(printer, otherPrinter);

            case 9:
            case 10:
            case 0:
                return matchesByServiceName(printer, otherPrinter);

            case 12:
                return matchesFirstSerial(printer, otherPrinter);

            case 11:
                return matchesAlways(printer, otherPrinter);

            // Types outside 0 to 12 never match, even against an identical printer.
            default:
                return false;
        }
    }

    private static boolean matchesFirstEntry(Printer a, Printer b) {
        // Uses whichever element each ids iterator yields first; an empty ids makes next() throw
        // NoSuchElementException.
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesFirstAlias(Printer a, Printer b) {
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesMakeAndModel(Printer a, Printer b) {
        // Both fields must match ignoring case; a null on the second printer gives false, a null
        // on the first throws.
        return a.model.equalsIgnoreCase(b.model) && a.title.equalsIgnoreCase(b.title);
    }

    private static boolean matchesFirstUri(Printer a, Printer b) {
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesFirstHost(Printer a, Printer b) {
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesFirstService(Printer a, Printer b) {
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesMakeAndUrl(Printer a, Printer b) {
        // Requires the same model and the same owner name, both ignoring case.
        return a.model.equalsIgnoreCase(b.model) && a.owner.name.equalsIgnoreCase(b.owner.name);
    }

    private static boolean matchesFirstKey(Printer a, Printer b) {
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesByServiceName(Printer printer, Printer otherPrinter) {
        // IDs sharing the same prefix before '_' are decided by their normalized names alone
        for (String id : printer.ids) {
            // The prefix is the text before the first underscore, e.g. "bonjour" for
            // "bonjour_HP_X._ipp._tcp.local."; ids without an underscore are skipped here.
            int n = id.indexOf('_');
            if (n != -1) {
                String serviceName = id.substring(0, n);
                for (String otherId : otherPrinter.ids) {
                    n = otherId.indexOf('_');
                    if (n != -1) {
                        if (serviceName.equals(otherId.substring(0, n))) {
                            String a = normalizeName(id);
                            String b = normalizeName(otherId);
                            // Returns on the first pair with a shared prefix, so a mismatch here
                            // gives false without trying later ids or the address rules. Example:
                            // "bonjour_HP_X._ipp._tcp.local." and
                            // "bonjour_HP_X._pdl-datastream._tcp.local." both normalize to "HP_X"
                            // and match.
                            return a.equals(b);
                        }
                    }
                }
            }

        }

        // Reached only when no id pair shares a prefix before '_'.
        if (matchesAnyAddress(printer, otherPrinter)) {
            // In loose mode a shared host alone is enough.
            if (loose) {
                return true;
            }

            for (String id : printer.ids) {
                Pair<String, String> pA = splitNameParts(id);
                String brandA = pA.first;
                String modelA = pA.second;
                String aFull = id;
                for (String otherId : otherPrinter.ids) {
                    Pair<String, String> pB = splitNameParts(otherId);
                    String brandB = pB.first;
                    String modelB = pB.second;
                    String bFull = otherId;
                    // Either containment direction counts, and an overlap in model or in brand
                    // alone suffices; e.g. "HP_LaserJet" and "HP_OfficeJet" match through brand
                    // "hp". An empty part is contained in any string.
                    if (modelA.contains(modelB) || modelB.contains(modelA)) {
                        return true;
                    }
                    if (brandA.contains(brandB) || brandB.contains(brandA)) {
                        return true;
                    }
                    if (aFull.startsWith("sane://") || bFull.startsWith("sane://")) {
                        return true;
                    }
                }
            }
        } else {
            for (String id : printer.ids) {
                boolean eligible = false;
                Pair<String, String> pA = splitNameParts(id);
                String brandA = pA.first;
                String modelA = pA.second;
                for (String otherId : otherPrinter.ids) {
                    Pair<String, String> pB = splitNameParts(otherId);
                    String brandB = pB.first;
                    String modelB = pB.second;
                    // Without a shared host, names are compared only if one side has no transports
                    // or one side's addresses are all IPv6 per hasOnlyConfirmedEntries.
                    if (printer.transports.isEmpty() || otherPrinter.transports.isEmpty()) {
                        eligible = true;
                    } else {
                        if (hasOnlyConfirmedEntries(printer) || hasOnlyConfirmedEntries(otherPrinter)) {
                            eligible = true;
                        }
                    }
                    if (eligible) {
                        // Brand and model must both overlap here, which is stricter than the
                        // shared-host branch; e.g. "Canon_MG3600" against "Canon_MG3600 series"
                        // gives equal brands "canon", and "mg3600 series" contains "mg3600".
                        if (brandA.contains(brandB) || brandB.contains(brandA)) {
                            if (modelA.contains(modelB) || modelB.contains(modelA)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Reached when no id pair passed the active branch, including when either ids collection
        // is empty.
        return false;
    }

    private static boolean matchesFirstSerial(Printer a, Printer b) {
        return a.ids.iterator().next().equals(b.ids.iterator().next());
    }

    private static boolean matchesAnyAddress(Printer printer, Printer otherPrinter) {
        // All four pairings of configured and discovered addresses are tried, so a host seen only
        // through discovery on one side still counts.
        if (shareAnyKey(printer.transports, otherPrinter.transports)) {
            return true;
        }
        if (shareAnyKey(printer.transports, otherPrinter.discoveredTransports)) {
            return true;
        }
        if (shareAnyKey(printer.discoveredTransports, otherPrinter.transports)) {
            return true;
        }
        if (shareAnyKey(printer.discoveredTransports, otherPrinter.discoveredTransports)) {
            return true;
        }
        return false;
    }

    private static boolean isCompatibleType(Printer printer, Printer otherPrinter) {
        if (printer.type != otherPrinter.type) {
            if (isLegacyOrMfpOrCloud(printer) && isLegacyOrMfpOrCloud(otherPrinter)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static String normalizeName(String name) {
        // Only the first marker found in this order sets the cut point, and everything from it on
        // is dropped.
        int pos = name.indexOf("._pdl");
        if (pos < 0) {
            pos = name.indexOf("._ipps");
        }
        if (pos < 0) {
            pos = name.indexOf("._ipp");
        }
        if (pos < 0) {
            pos = name.indexOf("._printer");
        }
        if (pos < 0) {
            pos = name.indexOf("._canon-bjnp1");
        }
        if (pos < 0) {
            pos = name.indexOf("._wprt");
        }
        if (pos < 0) {
            pos = name.indexOf("_printhand._tcp.local.");
        }
        if (pos < 0) {
            pos = name.indexOf(".scanner");
        }
        if (pos >= 0) {
            name = name.substring(0, pos);
        }

        if (!name.startsWith("sane://")) {
            if (name.startsWith("bonjour_")) {
                name = name.substring(8);
            }

            if (name.startsWith("snmp_")) {
                name = name.substring(5);
            }

            if (name.startsWith("bjnp_")) {
                name = name.substring(5);
            }

            if (name.startsWith("wprt_")) {
                name = name.substring(5);
            }

            if (name.startsWith("tpl_")) {
                name = name.substring(4);
            }
        }

        return name;
    }

    private static Pair<String, String> splitNameParts(String name) {
        String baseName = normalizeName(name);

        // Splits at the first underscore of the normalized name: "HP_LaserJet_Pro" gives ("hp",
        // "laserjet_pro"); a name without one, like "Canon", gives ("canon", "canon"), so brand
        // and model checks both use the whole name.
        int n = baseName.indexOf("_");
        String brandPart = baseName.toLowerCase();
        String modelPart = baseName.toLowerCase();
        if (n != -1) {
            brandPart = baseName.substring(0, n).toLowerCase();
            modelPart = baseName.substring(n + 1).toLowerCase();
        }

        return Pair.create(brandPart, modelPart);
    }


    private static boolean shareAnyKey(List<DeviceAddress> aAddresses, List<DeviceAddress> bAddresses) {
        for (DeviceAddress addrA : aAddresses) {
            // Only the host strings extracted from each address are compared; if either list is
            // empty the result is false.
            String hostA = PrinterStorage.extractHostFromUri(addrA.address);
            for (DeviceAddress addrB : bAddresses) {
                String hostB = PrinterStorage.extractHostFromUri(addrB.address);
                if (hostA.equals(hostB)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasOnlyConfirmedEntries(Printer printer) {
        for (DeviceAddress addr : printer.transports) {
            // Returns false at the first non-IPv6 address; a printer with no addresses at all
            // returns true.
            if (!addr.isIpv6()) {
                return false;
            }
        }
        for (DeviceAddress addr : printer.discoveredTransports) {
            if (!addr.isIpv6()) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesAlways(Printer a, Printer b) {
        // Type 11 pairs always match, but the type check in matches still runs first.
        return true;
    }

    private static boolean isLegacyOrMfpOrCloud(Printer printer) {
        // These three types form the only cross-type group isCompatibleType accepts.
        return printer.type == 10
                || printer.type == 0
                || printer.type == 9;
    }
}
