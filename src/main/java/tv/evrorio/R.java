package tv.evrorio;

public final class R {

    private R() {}

    public static final class color {
        public static int carte               = 2131099691;
        public static int carte_pressee       = 2131099692;
        public static int compte_rubrique     = 2131099693;
        public static int encre_sur_image     = 2131099698;
        public static int fond                = 2131099709;
        public static int fond_barre          = 2131099710;
        public static int noir                = 2131099727;
        public static int or                  = 2131099731;
        public static int or_pale             = 2131099732;
        public static int puits               = 2131099741;
        public static int texte               = 2131099754;
        public static int texte_clair         = 2131099755;
        public static int texte_pale          = 2131099756;
        public static int texte_tres_pale     = 2131099757;
        public static int trait               = 2131099760;
        public static int vert                = 2131099761;
        public static int vert_clair          = 2131099762;
        public static int vert_pale           = 2131099763;
        public static int vert_tres_pale      = 2131099764;

        private color() {}
    }

    public static final class drawable {
        public static int banniere            = 2131230799;
        public static int bouton_doux         = 2131230800;
        public static int bouton_vert         = 2131230801;
        public static int cadre_affiche       = 2131230810;
        public static int carte_chaine        = 2131230811;
        public static int carte_compte        = 2131230812;
        public static int champ_arrondi       = 2131230813;
        public static int fond_qr             = 2131230893;
        public static int logo                = 2131230900;
        public static int picto_actualiser    = 2131230914;
        public static int picto_categorie     = 2131230915;
        public static int picto_chaines       = 2131230916;
        public static int picto_chercher      = 2131230917;
        public static int picto_compte        = 2131230918;
        public static int picto_evrorio         = 2131230919;
        public static int picto_favoris       = 2131230920;
        public static int picto_films         = 2131230921;
        public static int picto_langue        = 2131230922;
        public static int picto_parametres    = 2131230923;
        public static int picto_parental      = 2131230924;
        public static int picto_pays          = 2131230925;
        public static int picto_revendeur     = 2131230926;
        public static int picto_series        = 2131230927;
        public static int picto_toutes        = 2131230928;
        public static int picto_vue_grille    = 2131230929;
        public static int picto_vue_liste     = 2131230930;
        public static int pilule_categorie    = 2131230931;
        public static int pilule_onglet       = 2131230932;
        public static int puits_logo          = 2131230933;

        private drawable() {}
    }

    public static final class id {
        public static int a_avance            = 2131361798;
        public static int a_cadre             = 2131361799;
        public static int a_code              = 2131361800;
        public static int a_detail            = 2131361801;
        public static int a_etat              = 2131361802;
        public static int a_image             = 2131361803;
        public static int a_marque            = 2131361804;
        public static int a_minuteur          = 2131361805;
        public static int a_nom               = 2131361806;
        public static int a_repli             = 2131361807;
        public static int attente             = 2131361866;
        public static int b_activer           = 2131361867;
        public static int b_ajouter           = 2131361868;
        public static int b_code_sms          = 2131361869;
        public static int b_confidentialite   = 2131361870;
        public static int b_enregistrer       = 2131361871;
        public static int b_m3u               = 2131361872;
        public static int b_plus_tard         = 2131361873;
        public static int b_reessayer         = 2131361874;
        public static int b_reglages          = 2131361875;
        public static int b_retirer           = 2131361876;
        public static int b_revendeur         = 2131361877;
        public static int b_xtream            = 2131361878;
        public static int banc                = 2131361879;
        public static int bandeau             = 2131361880;
        public static int bloc                = 2131361882;
        public static int bloc_code           = 2131361883;
        public static int bloc_etat           = 2131361884;
        public static int c_logo              = 2131361888;
        public static int c_marque            = 2131361889;
        public static int c_motdepasse        = 2131361890;
        public static int c_nom               = 2131361891;
        public static int c_numero            = 2131361892;
        public static int c_repli             = 2131361893;
        public static int c_serveur           = 2131361894;
        public static int c_utilisateur       = 2131361895;
        public static int cadre_qr            = 2131361896;
        public static int carte_compte_racine = 2131361898;
        public static int code                = 2131361904;
        public static int compte              = 2131361906;
        public static int coupure             = 2131361909;
        public static int d_apercu            = 2131361912;
        public static int d_apercu_bloc       = 2131361913;
        public static int d_attente           = 2131361914;
        public static int d_chaines           = 2131361915;
        public static int d_detail            = 2131361916;
        public static int d_ecran             = 2131361917;
        public static int d_etat              = 2131361918;
        public static int d_nom               = 2131361919;
        public static int d_recherche         = 2131361920;
        public static int d_rubriques         = 2131361921;
        public static int d_sous_titre        = 2131361922;
        public static int d_titre             = 2131361923;
        public static int d_vide              = 2131361924;
        public static int detail              = 2131361927;
        public static int entete              = 2131361934;
        public static int etape1              = 2131361935;
        public static int etape2              = 2131361936;
        public static int etat                = 2131361937;
        public static int etat_code           = 2131361938;
        public static int f_affiche           = 2131361990;
        public static int f_favori            = 2131361991;
        public static int f_meta              = 2131361992;
        public static int f_regarder          = 2131361993;
        public static int f_repli             = 2131361994;
        public static int f_resume            = 2131361995;
        public static int f_titre             = 2131361996;
        public static int formulaire          = 2131362002;
        public static int grille              = 2131362004;
        public static int identifiant         = 2131362011;
        public static int k_affiches          = 2131362018;
        public static int k_info              = 2131362019;
        public static int k_recherche         = 2131362020;
        public static int k_rubriques         = 2131362021;
        public static int k_sous_titre        = 2131362022;
        public static int k_titre             = 2131362023;
        public static int k_tri               = 2131362024;
        public static int k_vide              = 2131362025;
        public static int l_chaines           = 2131362026;
        public static int l_numero            = 2131362027;
        public static int l_panneau           = 2131362028;
        public static int l_titre             = 2131362029;
        public static int lecteur             = 2131362030;
        public static int liste_chaines       = 2131362035;
        public static int liste_comptes       = 2131362036;
        public static int message             = 2131362039;
        public static int nom                 = 2131362043;
        public static int picto               = 2131362053;
        public static int qr                  = 2131362057;
        public static int r_nom               = 2131362058;
        public static int r_nombre            = 2131362059;
        public static int sous                = 2131362083;
        public static int sous_titre          = 2131362084;
        public static int t_mac               = 2131362096;
        public static int textes              = 2131362115;
        public static int titre               = 2131362121;

        private id() {}
    }

    public static final class layout {
        public static int activite_catalogue  = 2131558428;
        public static int activite_comptes    = 2131558429;
        public static int activite_direct     = 2131558430;
        public static int activite_lecteur    = 2131558431;
        public static int activite_licence    = 2131558432;
        public static int activite_principale = 2131558433;
        public static int activite_reglages   = 2131558434;
        public static int fiche               = 2131558446;
        public static int item_affiche        = 2131558449;
        public static int item_carte          = 2131558450;
        public static int item_compte         = 2131558451;
        public static int item_direct         = 2131558452;
        public static int item_reglage_entete = 2131558453;
        public static int item_reglage_ligne  = 2131558454;
        public static int item_rubrique       = 2131558455;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher         = 2131623936;

        private mipmap() {}
    }

    public static final class plurals {
        public static int direct_n_chaines                    = 2131689472;
        public static int licence_essai_jours                 = 2131689475;

        private plurals() {}
    }

    public static final class string {
        public static int a_agent             = 2131755008;
        public static int a_delais            = 2131755009;
        public static int a_essais            = 2131755010;
        public static int a_format            = 2131755011;
        public static int a_referent          = 2131755012;
        public static int a_repli             = 2131755013;
        public static int a_tampons           = 2131755014;
        public static int accroche            = 2131755042;
        public static int activer_attente     = 2131755043;
        public static int activer_bouton      = 2131755044;
        public static int activer_demande     = 2131755045;
        public static int activer_expire      = 2131755046;
        public static int activer_fait        = 2131755047;
        public static int activer_injoignable = 2131755048;
        public static int activer_ou          = 2131755049;
        public static int activer_page        = 2131755050;
        public static int activer_pourquoi    = 2131755051;
        public static int activer_reste       = 2131755052;
        public static int activer_titre       = 2131755053;
        public static int affichage_grille    = 2131755054;
        public static int affichage_liste     = 2131755055;
        public static int ajoute_favoris      = 2131755056;
        public static int ajouter             = 2131755057;
        public static int annuler             = 2131755059;
        public static int app_nom             = 2131755060;
        public static int changer             = 2131755068;
        public static int chargement          = 2131755069;
        public static int chargement_episodes = 2131755070;
        public static int chercher            = 2131755071;
        public static int continuer           = 2131755072;
        public static int defaut              = 2131755073;
        public static int derniere_chaine     = 2131755074;
        public static int direct_aide         = 2131755075;
        public static int direct_apercu_attente = 2131755076;
        public static int direct_apercu_charge  = 2131755077;
        public static int direct_apercu_muet    = 2131755078;
        public static int direct_favoris      = 2131755079;
        public static int direct_pas_de_recentes = 2131755080;
        public static int direct_recentes     = 2131755081;
        public static int direct_recherche    = 2131755082;
        public static int direct_rien         = 2131755083;
        public static int direct_toutes       = 2131755084;
        public static int enregistre          = 2131755085;
        public static int enregistrer         = 2131755086;
        public static int f_auto              = 2131755141;
        public static int f_hls               = 2131755142;
        public static int f_ts                = 2131755143;
        public static int h_delai_connexion   = 2131755144;
        public static int h_delai_lecture     = 2131755145;
        public static int h_motdepasse        = 2131755146;
        public static int h_nom               = 2131755147;
        public static int h_serveur           = 2131755148;
        public static int h_tampon_depart     = 2131755149;
        public static int h_tampon_max        = 2131755150;
        public static int h_tampon_min        = 2131755151;
        public static int h_utilisateur       = 2131755152;
        public static int k_ajouter_favori    = 2131755153;
        public static int k_ajouts            = 2131755154;
        public static int k_continuer         = 2131755155;
        public static int k_favoris           = 2131755156;
        public static int k_films             = 2131755157;
        public static int k_pas_de_favoris    = 2131755158;
        public static int k_recherche         = 2131755159;
        public static int k_retirer_favori    = 2131755160;
        public static int k_rubrique_vide     = 2131755161;
        public static int k_saison            = 2131755162;
        public static int k_series            = 2131755163;
        public static int k_tous              = 2131755164;
        public static int k_tri_alpha         = 2131755165;
        public static int k_tri_en_cours      = 2131755166;
        public static int k_tri_fournisseur   = 2131755167;
        public static int k_tri_recents       = 2131755168;
        public static int l_agent             = 2131755169;
        public static int l_delais            = 2131755170;
        public static int l_essais            = 2131755171;
        public static int l_format            = 2131755172;
        public static int l_referent          = 2131755173;
        public static int l_repli             = 2131755174;
        public static int l_tampons           = 2131755175;
        public static int langues_non_servies = 2131755176;
        public static int licence_active      = 2131755177;
        public static int licence_carte       = 2131755178;
        public static int licence_code_accepte = 2131755179;
        public static int licence_code_envoi  = 2131755180;
        public static int licence_code_indice = 2131755181;
        public static int licence_code_sms    = 2131755182;
        public static int licence_code_titre  = 2131755183;
        public static int licence_code_valider = 2131755184;
        public static int licence_essai_fini  = 2131755185;
        public static int licence_essai_fini_motif = 2131755186;
        public static int licence_etape_code  = 2131755187;
        public static int licence_etape_qr    = 2131755188;
        public static int licence_etape_qr_tel = 2131755189;
        public static int licence_identifiant = 2131755190;
        public static int licence_inactive    = 2131755191;
        public static int licence_nouveau_code = 2131755192;
        public static int licence_plus_tard   = 2131755193;
        public static int licence_preparation = 2131755194;
        public static int licence_qr          = 2131755195;
        public static int licence_reseau      = 2131755196;
        public static int licence_titre       = 2131755197;
        public static int licence_valable     = 2131755198;
        public static int m3u                 = 2131755199;
        public static int maj_a_jour          = 2131755200;
        public static int maj_chercher        = 2131755201;
        public static int maj_recherche       = 2131755202;
        public static int o_direct            = 2131755203;
        public static int o_favoris           = 2131755204;
        public static int o_films             = 2131755205;
        public static int o_series            = 2131755206;
        public static int ok_options          = 2131755207;
        public static int parental_apercu     = 2131755208;
        public static int pas_de_chaines      = 2131755209;
        public static int pas_de_favoris      = 2131755210;
        public static int pas_de_films        = 2131755211;
        public static int pas_de_precedente   = 2131755212;
        public static int pas_de_series       = 2131755213;
        public static int premiere_chaine     = 2131755214;
        public static int pub_en_cours        = 2131755215;
        public static int pub_en_cours_sans_duree = 2131755216;
        public static int quel_type           = 2131755217;
        public static int reessayer           = 2131755218;
        public static int regarder            = 2131755219;
        public static int reglages            = 2131755220;
        public static int reglages_sous       = 2131755221;
        public static int reglages_titre      = 2131755222;
        public static int reprendre_a         = 2131755223;
        public static int reprise             = 2131755224;
        public static int retire_favoris      = 2131755225;
        public static int retirer             = 2131755226;
        public static int rien_pour           = 2131755227;
        public static int rubrique_vide       = 2131755228;
        public static int sans_resume         = 2131755229;
        public static int serie_vide          = 2131755231;
        public static int titres_n            = 2131755233;
        public static int une_seule_chaine    = 2131755234;
        public static int verifier            = 2131755235;
        public static int voir_episodes       = 2131755236;
        public static int voir_episodes_b     = 2131755237;
        public static int xtream              = 2131755238;

        private string() {}
    }

    public static final class style {
        public static int AideReglage         = 2131820544;
        public static int BoutonDoux          = 2131820706;
        public static int BoutonPlein         = 2131820707;
        public static int ChampReglage        = 2131820708;
        public static int EtiquetteReglage    = 2131820709;
        public static int Onglet              = 2131820742;
        public static int Theme_Evrorio         = 2131820853;
        public static int Theme_Evrorio_PleinEcran = 2131820854;

        private style() {}
    }

    public static final class xml {
        public static int chemins_fichiers    = 2131951616;
        public static int regles_extraction   = 2131951617;
        public static int regles_sauvegarde   = 2131951618;

        private xml() {}
    }
}
