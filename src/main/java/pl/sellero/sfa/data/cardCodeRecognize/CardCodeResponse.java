package pl.sellero.sfa.data.cardCodeRecognize;

/**
 * The outcome that OnFinishCardCodeRecognize.finish receives together with the card code.
 */
public enum CardCodeResponse {
    RESULT_SUCCESS,                 // poprawnie odczytany numer karty
    RESULT_FAILURE,                 // błąd odczytu
    RESULT_MULTIPLE_ENTRIES,        // wiele pasujących zakresów - przekazanie do zapisu wszystkich kodów QR, o prawidłowej długości
    RESULT_MULTIPLE_DOC_TYPE,       // wiele pasujących zakresów z różnym typem kart lojalnościowych
    RESULT_INVALIDATE_NUMBER        // podanie jako prawidłowy liczny karty która nie jest prawidłowa

}
