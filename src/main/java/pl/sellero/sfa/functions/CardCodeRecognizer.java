/*
 * Reads a card code from a photo and matches it against number ranges stored in KONTENER_DANYCH
 * for one document type. getRecognizedTextFromUri runs ML Kit text recognition on the image
 * asynchronously. On success, getCardCode extracts a number with a registry-configured pattern,
 * loads the range rows, keeps the active ranges that contain the number and picks a
 * CardCodeResponse result. The outcome reaches the caller through the OnFinishCardCodeRecognize
 * callback rather than a return value.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.cardCodeRecognize.CardCode;
import pl.sellero.sfa.data.cardCodeRecognize.CardCodeResponse;
import pl.sellero.sfa.data.cardCodeRecognize.CardCodeValidateData;
import pl.sellero.sfa.data.cardCodeRecognize.OnFinishCardCodeRecognize;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CardCodeRecognizer {

    private static final String TAG = "CardCodeRecognizer";

    private static final String EMPTY_VALUE = "";
    private static final String ENUM_TYP = "103";
    private static final String SPACE = " ";

    private Context context;
    /**
     * docType selects both the registry key that holds the OCR pattern and the rows accepted as a
     * match.
     */
    private int docType;

    public CardCodeRecognizer(Context context, int docType) {
        this.context = context;
        this.docType = docType;
    }

    public void getRecognizedTextFromUri(Uri uri, OnFinishCardCodeRecognize onFinishCardCodeRecognize) {
        // A recognizer is created per call. It is closed by the completion listener after success
        // or failure, or directly in the catch when the image cannot be loaded.
        TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        InputImage image;
        try {
            image = InputImage.fromFilePath(context, uri);
            textRecognizer
                    .process(image)
                    .addOnSuccessListener(text -> getCardCode(text.getText(), onFinishCardCodeRecognize))
                    .addOnFailureListener(e -> onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_FAILURE, null))
                    .addOnCompleteListener(task -> textRecognizer.close());
        } catch (IOException exception) {
            textRecognizer.close();
            onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_FAILURE, null);
            Bpower2Logs.Companion.e(TAG, exception.getMessage());
        }
    }

    /**
     * Result order: no number found gives failure; no range rows at all gives invalid number;
     * matches spanning several document types give multiple doc type; no match for this docType
     * gives invalid; several matches give multiple entries; exactly one gives success with that
     * row's card id.
     */
    private void getCardCode(String scannedText, OnFinishCardCodeRecognize onFinishCardCodeRecognize) {
        String cardCodeNumber = getCardCodeNumber(scannedText);
        if (cardCodeNumber == null) {
            onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_FAILURE, null);
            return;
        }

        // This CardCode holds only the number and is passed with non-success results, so the
        // caller still receives the text that was read.
        CardCode cardCode = CardCode.builder()
                .cardCodeNumber(cardCodeNumber)
                .build();

        List<CardCodeValidateData> cardCodeValidateData = getCardCodeDataList();
        if (cardCodeValidateData.isEmpty()) {
            onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_INVALIDATE_NUMBER, cardCode);
        } else {
            List<CardCodeValidateData> cardCodeValidateDataList =
                    getCardCodeValidateDataList(cardCodeValidateData, Long.parseLong(cardCodeNumber));
            // The check runs before filtering by docType, so a number inside ranges of two
            // different document types is rejected even when one of them is this docType.
            if (isMultipleDocType(cardCodeValidateDataList)) {
                onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_MULTIPLE_DOC_TYPE, cardCode);
            } else {
                List<CardCodeValidateData> list = cardCodeValidateDataList.stream()
                        .filter(cardCodeData -> cardCodeData.getDocType().equals(String.valueOf(docType)))
                        .collect(Collectors.toList());
                if (list.isEmpty()) {
                    onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_INVALIDATE_NUMBER, cardCode);
                } else if (list.size() > 1) {
                    onFinishCardCodeRecognize.finish(CardCodeResponse.RESULT_MULTIPLE_ENTRIES, cardCode);
                } else {
                    CardCodeValidateData data = list.stream().findFirst().get();
                    onFinishCardCodeRecognize.finish(
                            CardCodeResponse.RESULT_SUCCESS,
                            new CardCode(data.getCardId(), cardCodeNumber));
                }
            }
        }
    }

    private List<CardCodeValidateData> getCardCodeValidateDataList(List<CardCodeValidateData> cardCodeValidateDataList,
                                                                   long number) {
        List<CardCodeValidateData> list = new ArrayList<>();
        for (CardCodeValidateData cardCodeData : cardCodeValidateDataList) {
            if (isCardCodeValidate(cardCodeData, number)) {
                list.add(cardCodeData);
            }
        }
        return list;
    }

    private List<CardCodeValidateData> getCardCodeDataList() {
        // Loads every row of ENUM_TYP regardless of its active flag; activity and range are tested
        // later in isCardCodeValidate. A row counts as active only when KRD_AKTYW equals "1", and
        // KRD_TEKST1 and KRD_TEKST2 are read as numbers with getLong.
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "SELECT KRD_NUM2, KRD_TEKST1, KRD_TEKST2, KRD_AKTYW, KRD_NUM1 FROM KONTENER_DANYCH WHERE KRD_ENUM_TYP = ?",
                new String[] { ENUM_TYP });

        List<CardCodeValidateData> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(new CardCodeValidateData(
                    cursor.getString(cursor.getColumnIndex("KRD_NUM2")),
                    cursor.getLong(cursor.getColumnIndex("KRD_TEKST1")),
                    cursor.getLong(cursor.getColumnIndex("KRD_TEKST2")),
                    cursor.getString(cursor.getColumnIndex("KRD_AKTYW")).equals("1"),
                    cursor.getString(cursor.getColumnIndex("KRD_NUM1"))
            ));
        }
        cursor.close();
        return list;
    }

    private String getCardCodeNumber(String scannedText) {
        SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
        String regex = sysRegistryUtils
                .getStringRegistryValue("stock_movement_ocr_pattern_" + docType, EMPTY_VALUE);
        // With no pattern configured for this docType, no number can be extracted.
        if (regex.equals(EMPTY_VALUE)) {
            return null;
        }

        // registry pattern has the form $<prefix>&&<digit count>$
        Pattern pattern = Pattern.compile("\\$(\\d+)&&(\\d+)\\$");
        Matcher matcher = pattern.matcher(regex.trim());
        if (!matcher.find()) {
            return null;
        }

        // Example: the registry value $12&&6$ builds the pattern 12\d{6}. The scanned text "No 12
        // 345678 x" becomes "No12345678x" once spaces are removed, and yields "12345678".
        Pattern ocrPattern = Pattern.compile(matcher.group(1) + "\\d{" + Integer.parseInt(matcher.group(2)) + "}");
        // Only plain spaces are removed, and find accepts the first match anywhere in the text.
        Matcher scannedCodeMatcher = ocrPattern.matcher(scannedText.replaceAll(SPACE, EMPTY_VALUE));
        if (!scannedCodeMatcher.find()) {
            return null;
        }
        return scannedCodeMatcher.group();
    }

    private boolean isCardCodeValidate(CardCodeValidateData cardCodeValidateData, long number) {
        // Both bounds are inclusive: a range of 100 to 200 accepts both 100 and 200.
        return cardCodeValidateData.getIsActive()
                && cardCodeValidateData.getStartRange() <= number
                && number <= cardCodeValidateData.getEndRange();
    }

    private boolean isMultipleDocType(List<CardCodeValidateData> cardCodeValidateDataList) {
        // An empty string marks that no doc type has been seen yet. The first row's type becomes
        // the reference, and any later row with a different type returns true; an empty list gives
        // false.
        String docType = EMPTY_VALUE;
        for (CardCodeValidateData cardCodeValidateData : cardCodeValidateDataList) {
            if (docType.isEmpty()) {
                docType = cardCodeValidateData.getDocType();
            } else if (!docType.equals(cardCodeValidateData.getDocType())) {
                return true;
            }
        }
        return false;
    }

}
