package com.leaf.appsdk;

/**
 * Holds only int compile-time constants that are inlined into the classes reading them. Editing a
 * value has no effect on callers until they are recompiled. The numbers are literals, so they stay
 * fixed even if the resources they are used with are rebuilt. Keep them in step by hand. The file
 * is not sorted by value, and nothing depends on the order of fields.
 */
public final class ViewResIds {
    public static final int res7f0c005e = 2131492958;
    public static final int res7f0c00ac = 2131493036;
    public static final int res7f0c00e8 = 2131493096;
    public static final int res7f0c005f = 2131492959;
    public static final int res7f0c00ad = 2131493037;
    public static final int res7f0c00eb = 2131493099;
    public static final int res7f0c0060 = 2131492960;
    public static final int res7f0c00ae = 2131493038;
    public static final int res7f0c00ed = 2131493101;
    public static final int res7f0c0061 = 2131492961;
    public static final int res7f0c00af = 2131493039;
    public static final int res7f0c00ee = 2131493102;
    public static final int res7f0c0062 = 2131492962;
    public static final int res7f0c00b0 = 2131493040;
    public static final int res7f0c00ef = 2131493103;
    public static final int res7f0c0063 = 2131492963;
    public static final int res7f0c00b1 = 2131493041;
    public static final int res7f0c0064 = 2131492964;
    public static final int res7f0c00b2 = 2131493042;
    public static final int res7f0c0065 = 2131492965;
    public static final int res7f0c00b4 = 2131493044;
    public static final int res7f0c0066 = 2131492966;
    public static final int res7f0c00b6 = 2131493046;
    public static final int res7f0c0069 = 2131492969;
    public static final int res7f0c00b7 = 2131493047;
    public static final int res7f0c006a = 2131492970;
    public static final int res7f0c00b8 = 2131493048;
    public static final int res7f0c006c = 2131492972;
    public static final int res7f0c00b9 = 2131493049;
    public static final int res7f0c006d = 2131492973;
    public static final int res7f0c00ba = 2131493050;
    public static final int res7f0c006e = 2131492974;
    public static final int res7f0c00bb = 2131493051;
    public static final int res7f0c006f = 2131492975;
    public static final int res7f0c00bc = 2131493052;
    public static final int res7f0c0073 = 2131492979;
    public static final int res7f0c00bd = 2131493053;
    public static final int res7f0c0074 = 2131492980;
    public static final int res7f0c00be = 2131493054;
    public static final int res7f0c0078 = 2131492984;
    public static final int res7f0c00bf = 2131493055;
    public static final int res7f0c007c = 2131492988;
    public static final int res7f0c00c0 = 2131493056;
    public static final int res7f0c007d = 2131492989;
    public static final int res7f0c00c1 = 2131493057;
    public static final int res7f0c007e = 2131492990;
    public static final int res7f0c00c2 = 2131493058;
    public static final int res7f0c007f = 2131492991;
    public static final int res7f0c00c3 = 2131493059;
    public static final int res7f0c0080 = 2131492992;
    public static final int res7f0c00c4 = 2131493060;
    public static final int res7f0c0081 = 2131492993;
    public static final int res7f0c00c5 = 2131493061;
    public static final int res7f0c0082 = 2131492994;
    public static final int res7f0c00c7 = 2131493063;
    public static final int res7f0c0083 = 2131492995;
    public static final int res7f0c00c8 = 2131493064;
    /**
     * The smaller values in this block appear mid-list. Order is irrelevant because every use goes
     * by name.
     */
    public static final int res7f0c0038 = 2131492920;
    public static final int res7f0c0084 = 2131492996;
    public static final int res7f0c00c9 = 2131493065;
    public static final int res7f0c003b = 2131492923;
    public static final int res7f0c0085 = 2131492997;
    public static final int res7f0c00cb = 2131493067;
    public static final int res7f0c003c = 2131492924;
    public static final int res7f0c0086 = 2131492998;
    public static final int res7f0c00cd = 2131493069;
    public static final int res7f0c003d = 2131492925;
    public static final int res7f0c0088 = 2131493000;
    public static final int res7f0c00ce = 2131493070;
    public static final int res7f0c003f = 2131492927;
    public static final int res7f0c0089 = 2131493001;
    public static final int res7f0c00cf = 2131493071;
    public static final int res7f0c0040 = 2131492928;
    public static final int res7f0c008a = 2131493002;
    public static final int res7f0c00d0 = 2131493072;
    public static final int res7f0c0041 = 2131492929;
    public static final int res7f0c008d = 2131493005;
    public static final int res7f0c00d4 = 2131493076;
    public static final int res7f0c0042 = 2131492930;
    public static final int res7f0c008e = 2131493006;
    public static final int res7f0c00d5 = 2131493077;
    public static final int res7f0c0044 = 2131492932;
    public static final int res7f0c0091 = 2131493009;
    public static final int res7f0c00d6 = 2131493078;
    public static final int res7f0c0045 = 2131492933;
    public static final int res7f0c0092 = 2131493010;
    public static final int res7f0c00d7 = 2131493079;
    public static final int res7f0c0046 = 2131492934;
    public static final int res7f0c0093 = 2131493011;
    public static final int res7f0c00d8 = 2131493080;
    public static final int res7f0c0047 = 2131492935;
    public static final int res7f0c0095 = 2131493013;
    public static final int res7f0c00d9 = 2131493081;
    public static final int res7f0c0048 = 2131492936;
    public static final int res7f0c0097 = 2131493015;
    public static final int res7f0c00da = 2131493082;
    public static final int res7f0c0049 = 2131492937;
    public static final int res7f0c0098 = 2131493016;
    public static final int res7f0c00db = 2131493083;
    public static final int res7f0c004a = 2131492938;
    public static final int res7f0c0099 = 2131493017;
    public static final int res7f0c00dc = 2131493084;
    public static final int res7f0c004b = 2131492939;
    public static final int res7f0c009b = 2131493019;
    public static final int res7f0c00dd = 2131493085;
    public static final int res7f0c004d = 2131492941;
    public static final int res7f0c009c = 2131493020;
    public static final int res7f0c00de = 2131493086;
    public static final int res7f0c004e = 2131492942;
    public static final int res7f0c009d = 2131493021;
    public static final int res7f0c00df = 2131493087;
    public static final int res7f0c004f = 2131492943;
    public static final int res7f0c009e = 2131493022;
    public static final int res7f0c00e0 = 2131493088;
    public static final int res7f0c0053 = 2131492947;
    public static final int res7f0c00a0 = 2131493024;
    public static final int res7f0c00e1 = 2131493089;
    public static final int res7f0c0055 = 2131492949;
    public static final int res7f0c00a4 = 2131493028;
    public static final int res7f0c00e2 = 2131493090;
    public static final int res7f0c0057 = 2131492951;
    public static final int res7f0c00a5 = 2131493029;
    public static final int res7f0c00e3 = 2131493091;
    public static final int res7f0c0059 = 2131492953;
    public static final int res7f0c00a7 = 2131493031;
    public static final int res7f0c00e4 = 2131493092;
    public static final int res7f0c005b = 2131492955;
    public static final int res7f0c00a8 = 2131493032;
    public static final int res7f0c00e5 = 2131493093;
    public static final int res7f0c005c = 2131492956;
    public static final int res7f0c00aa = 2131493034;
    public static final int res7f0c00e6 = 2131493094;
    public static final int res7f0c005d = 2131492957;
    public static final int res7f0c00ab = 2131493035;
    /**
     * New entries must stay static final with a constant initializer to keep compile-time
     * inlining.
     */
    public static final int res7f0c00e7 = 2131493095;
}
