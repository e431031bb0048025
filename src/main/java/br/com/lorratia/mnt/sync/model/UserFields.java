package br.com.lorratia.mnt.sync.model;

/**
 * Holds camelCase field-name constants, with the nested SPECIALTIES class whose $ gives the bare
 * name "specialties".
 */
@SuppressWarnings("unused")
public final class UserFields {
  /**
   * ENTERPRISE_EMAIL and USER_EMAIL name two separate fields.
   */
  public static final String ENTERPRISE_EMAIL = "enterpriseEmail";
  public static final String ENTERPRISE_CNPJ = "enterpriseCnpj";
  public static final String LOCALIZATION = "localization";
  public static final String TOKEN = "token";
  public static final String BRANCH = "branch";
  public static final String WORKER_CODE = "workerCode";
  public static final String WORKER_NAME = "workerName";
  public static final String USER_EMAIL = "userEmail";
  public static final String KEEP_CONNECTION = "keepConnection";
  public static final String USE_PORTAL_TO_LOGIN = "usePortalToLogin";
  public static final String LAST_ACCESS = "lastAccess";
  /**
   * SPECIALITY ("speciality") and SPECIALTIES.$ ("specialties") are different strings, so the two
   * cannot be swapped.
   */
  public static final String SPECIALITY = "speciality";
  public static final String USER_AUTH = "userAuth";
  public static final String GROUP_ID = "groupId";
  public static final String GROUP_NAME = "groupName";
  public static final String PROTHEUS_ENTERPRISE = "protheusEnterprise";
  /**
   * PASSWORD and TOKEN only spell field names; they hold no credential values.
   */
  public static final String PASSWORD = "password";

  public static final class SPECIALTIES {
    public static final String $ = "specialties";
  }
}
