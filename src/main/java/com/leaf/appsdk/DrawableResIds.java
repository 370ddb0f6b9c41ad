package com.leaf.appsdk;

/**
 * Holds only int compile-time constants. javac copies each value into the classes that read it, so
 * code compiled against these keeps the old number until it is rebuilt. Such code also keeps
 * working if shrinking removes this class, since nothing loads it at run time. The values are
 * fixed literals and will not follow any later renumbering elsewhere. They must be updated here by
 * hand. Entries are not in numeric order. All access goes by field name, so a new constant can be
 * added anywhere without affecting existing ones.
 */
public final class DrawableResIds {
    public static final int res7f080103 = 2131230979;
    public static final int res7f080153 = 2131231059;
    public static final int res7f080218 = 2131231256;
    public static final int res7f080105 = 2131230981;
    public static final int res7f080154 = 2131231060;
    public static final int res7f080219 = 2131231257;
    public static final int res7f080106 = 2131230982;
    public static final int res7f080155 = 2131231061;
    public static final int res7f08021a = 2131231258;
    public static final int res7f080107 = 2131230983;
    public static final int res7f080158 = 2131231064;
    public static final int res7f08021b = 2131231259;
    public static final int res7f080109 = 2131230985;
    public static final int res7f080159 = 2131231065;
    public static final int res7f08021c = 2131231260;
    public static final int res7f08010a = 2131230986;
    public static final int res7f08015a = 2131231066;
    public static final int res7f08021d = 2131231261;
    public static final int res7f08010b = 2131230987;
    public static final int res7f08015c = 2131231068;
    public static final int res7f08021e = 2131231262;
    public static final int res7f08010e = 2131230990;
    public static final int res7f080165 = 2131231077;
    public static final int res7f08021f = 2131231263;
    public static final int res7f08010f = 2131230991;
    public static final int res7f08016a = 2131231082;
    public static final int res7f080220 = 2131231264;
    public static final int res7f080110 = 2131230992;
    public static final int res7f080173 = 2131231091;
    public static final int res7f080221 = 2131231265;
    public static final int res7f080111 = 2131230993;
    public static final int res7f080177 = 2131231095;
    public static final int res7f080222 = 2131231266;
    public static final int res7f080112 = 2131230994;
    public static final int res7f080178 = 2131231096;
    public static final int res7f080223 = 2131231267;
    public static final int res7f080114 = 2131230996;
    public static final int res7f080179 = 2131231097;
    public static final int res7f080224 = 2131231268;
    public static final int res7f080115 = 2131230997;
    public static final int res7f08017a = 2131231098;
    public static final int res7f080225 = 2131231269;
    public static final int res7f080119 = 2131231001;
    public static final int res7f08017c = 2131231100;
    public static final int res7f080226 = 2131231270;
    public static final int res7f08011a = 2131231002;
    public static final int res7f08017d = 2131231101;
    public static final int res7f080227 = 2131231271;
    public static final int res7f08011d = 2131231005;
    public static final int res7f080180 = 2131231104;
    public static final int res7f080228 = 2131231272;
    public static final int res7f08011e = 2131231006;
    public static final int res7f080181 = 2131231105;
    public static final int res7f080229 = 2131231273;
    public static final int res7f080120 = 2131231008;
    public static final int res7f080182 = 2131231106;
    public static final int res7f08022a = 2131231274;
    public static final int res7f080122 = 2131231010;
    public static final int res7f080183 = 2131231107;
    public static final int res7f08022b = 2131231275;
    public static final int res7f080124 = 2131231012;
    public static final int res7f080184 = 2131231108;
    public static final int res7f08022c = 2131231276;
    public static final int res7f080125 = 2131231013;
    public static final int res7f080186 = 2131231110;
    public static final int res7f08022e = 2131231278;
    public static final int res7f080126 = 2131231014;
    public static final int res7f080187 = 2131231111;
    public static final int res7f08023d = 2131231293;
    public static final int res7f080127 = 2131231015;
    public static final int res7f0801a0 = 2131231136;
    public static final int res7f080258 = 2131231320;
    public static final int res7f080128 = 2131231016;
    public static final int res7f0801a1 = 2131231137;
    public static final int res7f08025a = 2131231322;
    public static final int res7f08012b = 2131231019;
    public static final int res7f0801a2 = 2131231138;
    public static final int res7f08025b = 2131231323;
    /**
     * Declaration order carries no meaning. The lower values in this block sit between larger ones
     * and are read by name only.
     */
    public static final int res7f080056 = 2131230806;
    public static final int res7f08012c = 2131231020;
    public static final int res7f0801a9 = 2131231145;
    public static final int res7f08025c = 2131231324;
    public static final int res7f080058 = 2131230808;
    public static final int res7f08012d = 2131231021;
    public static final int res7f0801aa = 2131231146;
    public static final int res7f08025e = 2131231326;
    public static final int res7f080074 = 2131230836;
    public static final int res7f08012f = 2131231023;
    public static final int res7f0801ab = 2131231147;
    public static final int res7f08025f = 2131231327;
    public static final int res7f080093 = 2131230867;
    public static final int res7f080131 = 2131231025;
    public static final int res7f0801b8 = 2131231160;
    public static final int res7f080260 = 2131231328;
    public static final int res7f080094 = 2131230868;
    public static final int res7f080132 = 2131231026;
    public static final int res7f0801b9 = 2131231161;
    public static final int res7f080261 = 2131231329;
    public static final int res7f080095 = 2131230869;
    public static final int res7f080133 = 2131231027;
    public static final int res7f0801ba = 2131231162;
    public static final int res7f080262 = 2131231330;
    public static final int res7f0800d0 = 2131230928;
    public static final int res7f080134 = 2131231028;
    public static final int res7f0801bb = 2131231163;
    public static final int res7f080264 = 2131231332;
    public static final int res7f0800d2 = 2131230930;
    public static final int res7f080136 = 2131231030;
    public static final int res7f0801bc = 2131231164;
    public static final int res7f080265 = 2131231333;
    public static final int res7f0800d3 = 2131230931;
    public static final int res7f080138 = 2131231032;
    public static final int res7f0801bd = 2131231165;
    public static final int res7f08026b = 2131231339;
    public static final int res7f0800d6 = 2131230934;
    public static final int res7f080139 = 2131231033;
    public static final int res7f0801be = 2131231166;
    public static final int res7f08026c = 2131231340;
    public static final int res7f0800d7 = 2131230935;
    public static final int res7f08013a = 2131231034;
    public static final int res7f0801bf = 2131231167;
    public static final int res7f0800e7 = 2131230951;
    public static final int res7f08013b = 2131231035;
    public static final int res7f0801c0 = 2131231168;
    public static final int res7f0800f0 = 2131230960;
    public static final int res7f08013e = 2131231038;
    public static final int res7f0801c1 = 2131231169;
    public static final int res7f0800f1 = 2131230961;
    public static final int res7f08013f = 2131231039;
    public static final int res7f0801c2 = 2131231170;
    public static final int res7f0800f2 = 2131230962;
    public static final int res7f080141 = 2131231041;
    public static final int res7f0801c3 = 2131231171;
    public static final int res7f0800f3 = 2131230963;
    public static final int res7f080142 = 2131231042;
    public static final int res7f0801c4 = 2131231172;
    public static final int res7f0800f5 = 2131230965;
    public static final int res7f080147 = 2131231047;
    public static final int res7f0801c6 = 2131231174;
    public static final int res7f0800f7 = 2131230967;
    public static final int res7f080148 = 2131231048;
    public static final int res7f0801c7 = 2131231175;
    public static final int res7f0800f9 = 2131230969;
    public static final int res7f080149 = 2131231049;
    public static final int res7f0801c8 = 2131231176;
    public static final int res7f0800fa = 2131230970;
    public static final int res7f08014b = 2131231051;
    public static final int res7f0801cd = 2131231181;
    public static final int res7f0800fb = 2131230971;
    public static final int res7f08014c = 2131231052;
    public static final int res7f0801ce = 2131231182;
    public static final int res7f0800fc = 2131230972;
    public static final int res7f08014d = 2131231053;
    public static final int res7f0801cf = 2131231183;
    public static final int res7f0800fd = 2131230973;
    public static final int res7f08014e = 2131231054;
    public static final int res7f0801d0 = 2131231184;
    public static final int res7f0800fe = 2131230974;
    public static final int res7f080150 = 2131231056;
    public static final int res7f0801d1 = 2131231185;
    public static final int res7f0800ff = 2131230975;
    public static final int res7f080151 = 2131231057;
    public static final int res7f0801d2 = 2131231186;
    public static final int res7f080100 = 2131230976;
    public static final int res7f080152 = 2131231058;
    /**
     * Any value added here must also be a compile-time constant, or callers stop getting it
     * inlined.
     */
    public static final int res7f080216 = 2131231254;
}
