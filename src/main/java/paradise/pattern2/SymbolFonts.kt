/*
 * Supplies a fixed list of font family names that can be used for pattern symbols, and @JvmStatic
 * lets Java code read it as the static call SymbolFonts.getFontNames().
 */
package paradise.pattern2

/**
 * Known cross stitch symbol fonts
 */
object SymbolFonts {
    /**
     * The list is declared as List but built as an ArrayList, and it is not sorted. It mixes
     * general fonts such as Arial with stitch-specific ones, and some entries differ only in
     * spacing or punctuation, such as Zolotoe_Runo and ZolotoeRuno, so exact name matches treat
     * them as separate fonts.
     */
    @JvmStatic
    val fontNames: List<String> = arrayListOf(
            "Arial",
            "CROSS STICH 6",
            "Cross Stitch 2",
            "Cross Stitch Pro Platinum",
            "CrossStitch_TG",
            "CrossStitch0",
            "CrossStitch2",
            "CrossStitch3",
            "CrossStitch4",
            "CrossStitch5",
            "CrossStitchAlisa",
            "CrossStitchAnchor",
            "CrossStitchDim",
            "CrossStitchLan",
            "CrossStitchPanna",
            "CrossStitchPanna2",
            "CrossStitchXiuCrafts",
            "CrossStitchZR1",
            "CrossStitchZR2",
            "CS_Riolis",
            "CSTITCHD",
            "CSTITCTG",
            "Ivolga2",
            "Levron",
            "PCStitch Symbols",
            "PCStitch Symbols 2",
            "PCStitch Symbols 3",
            "PMStitch",
            "Scarlet Quince",
            "Symbol",
            "Times New Roman",
            "Webdings",
            "Wingdings",
            "Wingdings2",
            "Wingdings3",
            "WWWSTICH",
            "X-Stitch Designer Gold Symbols",
            "Znaky SAE",
            "Zolotoe_Runo",
            "ZolotoeRuno",
            "CrossStitch-Owlforest",
            "CrossStitchMP",
            "CrossStitchMP2",
            "Cross Stitch Riolis",
            "Cross Stitch Larte",
            "EasyGrapherSymbols",
            "CrossStitchEva1",
            "MonotypeSorts",
            "ChatelaineOK"
    )
}
