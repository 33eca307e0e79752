package com.taltador.studentaffairs;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int bg = 2131034146;
    public static int danger = 2131034172;
    public static int primary = 2131034877;
    public static int primaryDark = 2131034878;
    public static int status_lost = 2131034893;
    public static int status_recalled = 2131034894;
    public static int status_revisit = 2131034895;
    public static int tag_change = 2131034902;
    public static int tag_loss = 2131034903;
    public static int tag_refund = 2131034904;
    public static int tag_remark = 2131034905;
    public static int tag_title = 2131034906;
    public static int textPrimary = 2131034907;
    public static int textSecondary = 2131034908;
    public static int white = 2131034911;

    private color() {}
  }

  public static final class drawable {
    public static int bg_stats = 2131165305;
    public static int bg_tag = 2131165306;
    public static int ic_back = 2131165342;
    public static int ic_home = 2131165351;
    public static int ic_launcher_background = 2131165353;
    public static int ic_launcher_foreground = 2131165354;
    public static int ic_list = 2131165355;
    public static int ic_search = 2131165363;
    public static int ic_settings = 2131165365;

    private drawable() {}
  }

  public static final class id {
    public static int bottomNav = 2131230816;
    public static int btnAddField = 2131230821;
    public static int btnAddForm = 2131230822;
    public static int btnBack = 2131230823;
    public static int btnCamera = 2131230824;
    public static int btnCancel = 2131230825;
    public static int btnCheckUpdate = 2131230826;
    public static int btnClear = 2131230827;
    public static int btnClearDate = 2131230828;
    public static int btnCopyLink = 2131230829;
    public static int btnDel = 2131230830;
    public static int btnDelete = 2131230831;
    public static int btnDeleteForm = 2131230832;
    public static int btnDesign = 2131230833;
    public static int btnDown = 2131230834;
    public static int btnDraft = 2131230835;
    public static int btnEdit = 2131230836;
    public static int btnExport = 2131230837;
    public static int btnFileLocation = 2131230838;
    public static int btnFill = 2131230839;
    public static int btnGoHistory = 2131230840;
    public static int btnInsertTime = 2131230841;
    public static int btnInstallApk = 2131230842;
    public static int btnReset = 2131230843;
    public static int btnResetFields = 2131230844;
    public static int btnSave = 2131230845;
    public static int btnSaveMeta = 2131230846;
    public static int btnSaveServer = 2131230847;
    public static int btnShareWechat = 2131230848;
    public static int btnSmartEntry = 2131230849;
    public static int btnUp = 2131230850;
    public static int btnVoice = 2131230851;
    public static int cbRequired = 2131230857;
    public static int chkOnlyRequired = 2131230868;
    public static int container = 2131230880;
    public static int etLabel = 2131230937;
    public static int etOptions = 2131230938;
    public static int etRemark = 2131230939;
    public static int etResult = 2131230940;
    public static int etSearch = 2131230941;
    public static int etServer = 2131230942;
    public static int etSheet = 2131230943;
    public static int etTitle = 2131230944;
    public static int fieldContainer = 2131230949;
    public static int fieldListContainer = 2131230950;
    public static int formCardContainer = 2131230964;
    public static int input = 2131230994;
    public static int matchContainer = 2131231016;
    public static int nav_history = 2131231074;
    public static int nav_home = 2131231075;
    public static int nav_settings = 2131231076;
    public static int progress = 2131231131;
    public static int rbBlank = 2131231136;
    public static int rbCopy = 2131231137;
    public static int recycler = 2131231139;
    public static int rgSource = 2131231142;
    public static int scroll = 2131231154;
    public static int spForm = 2131231187;
    public static int spFormType = 2131231188;
    public static int spStatus = 2131231189;
    public static int spType = 2131231190;
    public static int spinnerForm = 2131231193;
    public static int tilLabel = 2131231245;
    public static int tilOptions = 2131231246;
    public static int tvCardCount = 2131231266;
    public static int tvCardRemark = 2131231267;
    public static int tvCardTitle = 2131231268;
    public static int tvCount = 2131231269;
    public static int tvDateFrom = 2131231270;
    public static int tvDateTo = 2131231271;
    public static int tvDetail = 2131231272;
    public static int tvDraftHint = 2131231273;
    public static int tvEmpty = 2131231274;
    public static int tvFieldEmpty = 2131231275;
    public static int tvFormTitle = 2131231276;
    public static int tvHint = 2131231277;
    public static int tvHistoryHint = 2131231278;
    public static int tvIndex = 2131231279;
    public static int tvInfo = 2131231280;
    public static int tvLabel = 2131231281;
    public static int tvMatchSummary = 2131231282;
    public static int tvMeta = 2131231283;
    public static int tvName = 2131231284;
    public static int tvPercent = 2131231285;
    public static int tvRemark = 2131231286;
    public static int tvRequired = 2131231287;
    public static int tvStats = 2131231288;
    public static int tvType = 2131231289;
    public static int tvVersion = 2131231290;
    public static int tvVoiceStatus = 2131231291;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int dialog_field_edit = 2131427373;
    public static int dialog_form_new = 2131427374;
    public static int dialog_update_progress = 2131427375;
    public static int fragment_form = 2131427376;
    public static int fragment_form_design = 2131427377;
    public static int fragment_history = 2131427378;
    public static int fragment_home = 2131427379;
    public static int fragment_settings = 2131427380;
    public static int fragment_smart_entry = 2131427381;
    public static int item_field = 2131427384;
    public static int item_form_card = 2131427385;
    public static int item_record = 2131427386;
    public static int view_input_select = 2131427448;
    public static int view_input_text = 2131427449;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {}
  }

  public static final class style {
    public static int FieldInput = 2131820834;
    public static int FieldInput_ExposedDropdown = 2131820835;
    public static int FormCard = 2131820836;
    public static int FormCardDesc = 2131820837;
    public static int FormCardInner = 2131820838;
    public static int FormCardTitle = 2131820839;
    public static int SectionTitle = 2131820891;
    public static int Theme_StudentAffairs = 2131821179;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131951616;

    private xml() {}
  }
}
