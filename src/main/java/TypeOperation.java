/**
 * Lists the request kinds whose names open each message sent.
 */
public enum TypeOperation {

    LOGIN,
    LOGOUT,

    FILES_LIST,
    DELETE_FILE,
    SEND_FILE;
}
