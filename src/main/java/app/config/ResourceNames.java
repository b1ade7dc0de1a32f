/*
 * Holds fixed, package-visible tables of resource names: image files, menu files, partner keys and
 * menu and extra icon keys. MENU_KEYS is grouped by prefix, and its trailing index comments mark
 * where groups start.
 */
package app.config;

public class ResourceNames {
    /**
     * After Logo, each section contributes a Background image and then a Src image.
     */
    static String[] IMAGE_NAMES = new String[]{
            "Logo.png",
            "InicialBackground.png", "InicialSrc.png",
            "MenuCenterBackground.png", "MenuCenterSrc.png",
            "MiCuentaBackground.png", "MiCuentaSrc.png",
            "ClasesColectivasBackground.png", "ClasesColectivasSrc.png",
            "AccesosBackground.png", "AccesosSrc.png",
            "ReservasBackground.png", "ReservasSrc.png",
            "PagosBackground.png", "PagosSrc.png",
            "CreditoBackground.png", "CreditoSrc.png",
            "BonosBackground.png", "BonosSrc.png",
            "PartidosBackground.png", "PartidosSrc.png"
    };

    static String[] MENU_FILES = new String[]{"MenuCenter.json"};
    /**
     * Ten partner names, numbered 90 to 99.
     */
    static String[] PARTNER_NAMES = new String[]{"Partner90","Partner91","Partner92","Partner93","Partner94","Partner95","Partner96","Partner97","Partner98","Partner99"};

    /**
     * 31 entries: 0 to 2 are Menu0 items, 3 to 12 Menu1 items, 13 to 19 Extra icons, and 20 onward
     * mix later additions, with index 29 being Extra_MarcadorListaEsperaAACC. Positions are what
     * the index comments describe, so inserting a key anywhere but the end shifts every later
     * index.
     */
    static String[] MENU_KEYS = new String[]{
            "Menu0_Entrar",  // 0
            "Menu0_ActividadesColectivas",
            "Menu0_Cadena",

            "Menu1_Accesos",   // 3
            "Menu1_Bonos",
            "Menu1_ClasesColectivas",
            "Menu1_Credito",
            "Menu1_MiCuenta",
            "Menu1_Noticias",
            "Menu1_Pagos",
            "Menu1_Partidos",

            "Menu1_Reservas",  // 11
            "Menu1_Servicios",

            "Extra_FlechaIzqda", // 13
            "Extra_FlechaDrcha",
            "Extra_CheckboxEmpty",
            "Extra_CheckboxChecked",
            "Extra_Filtro",
            "Extra_DecoradorReservas",
            "Extra_MarcadorAACC",

            "Menu1_Rutinas",   // 20
            "Menu1_PerfilPartidos",
            "Menu1_QR",

            "Menu0_Entrar_iOS",
            "Menu0_ActividadesColectivas_iOS",
            "Menu0_Cadena_iOS",
            "Menu1_Articulos",
            "Menu1_Documentos",
            "Menu1_Aforo",
            "Extra_MarcadorListaEsperaAACC",  // 29
            "Menu1_MisNotificaciones"
    };
}
