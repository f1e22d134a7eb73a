package nl.torvelix;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2130903040;
    public static int bg = 2130903043;
    public static int card = 2130903044;
    public static int gold = 2130903052;
    public static int icon_bg = 2130903053;
    public static int muted = 2130903054;
    public static int violet = 2130903060;

    private color() {}
  }

  public static final class drawable {
    public static int badge_bg = 2131034112;
    public static int banner = 2131034113;
    public static int bg_main = 2131034114;
    public static int btn_primary = 2131034115;
    public static int field_bg = 2131034197;
    public static int item_bg = 2131034198;
    public static int logo = 2131034199;
    public static int pill_bg = 2131034212;
    public static int plan_bg = 2131034213;

    private drawable() {}
  }

  public static final class id {
    public static int activate = 2131165223;
    public static int btnLive = 2131165229;
    public static int btnPremium = 2131165230;
    public static int btnSource = 2131165231;
    public static int btnVod = 2131165232;
    public static int cat = 2131165234;
    public static int chEpg = 2131165236;
    public static int chName = 2131165237;
    public static int close = 2131165239;
    public static int code = 2131165240;
    public static int codeMsg = 2131165241;
    public static int info = 2131165301;
    public static int list = 2131165307;
    public static int logo = 2131165308;
    public static int m3u = 2131165309;
    public static int mail = 2131165310;
    public static int modeBar = 2131165313;
    public static int name = 2131165314;
    public static int pass = 2131165323;
    public static int planLife = 2131165324;
    public static int planYear = 2131165325;
    public static int player = 2131165326;
    public static int priceLife = 2131165328;
    public static int priceYear = 2131165329;
    public static int pwStatus = 2131165330;
    public static int rM3u = 2131165331;
    public static int rXtream = 2131165332;
    public static int save = 2131165335;
    public static int search = 2131165336;
    public static int server = 2131165337;
    public static int splashLogo = 2131165339;
    public static int star = 2131165340;
    public static int status = 2131165341;
    public static int user = 2131165362;
    public static int xtreamBox = 2131165366;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131296256;
    public static int activity_paywall = 2131296257;
    public static int activity_player = 2131296258;
    public static int activity_source = 2131296259;
    public static int activity_splash = 2131296260;
    public static int item_channel = 2131296272;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;
    public static int ic_launcher_foreground = 2131361793;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131558400;
    public static int Field = 2131558433;
    public static int Pill = 2131558434;
    public static int PlayerTheme = 2131558435;
    public static int Primary = 2131558436;

    private style() {}
  }
}
