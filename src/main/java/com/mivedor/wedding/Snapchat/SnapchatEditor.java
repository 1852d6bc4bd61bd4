/*
 * Edits a picture filter for the current event and saves it as a rendered PNG plus a Firestore
 * document. onCreate wires the views and billing, then waits for the first layout before
 * populateEditor builds one recolourable ImageView per "colors" layer and one TextView per text
 * item, because every size depends on the preview's pixel width. The list adapters call back into
 * the public edit methods, which change the shared textItems and colorItems maps, redraw the
 * affected view and set hasUnsavedChanges. SAVE, or a consumed purchase, renders the preview,
 * uploads it to Storage, and then writeFilter stores the items with the image URL.
 */
package com.mivedor.wedding.Snapchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The filter editor (the sibling of InvitationEditor for Snapchat filters). The filter is drawn on a
 * 1080 units wide canvas: its "colors" layers (images that can be recoloured or hidden) and its
 * "texts" (text, font, fontSize, position from the top, color, invisible). SAVE renders the canvas
 * to a PNG, uploads it and adds or updates the event's "snapchat" document; PURCHASE goes through
 * billing first.
 */
public class SnapchatEditor extends AppCompatActivity {

    String logTag = "SnapchatEditor";
    WeddingViewHelper helper = new WeddingViewHelper();
    FirebaseFirestore firestore;
    StorageReference storageReference;
    BillingProcessor billing;
    /**
     * eventNumber comes from the "profile" preferences and names both the Storage folder and the
     * Firestore event document; idString is the filter document id, empty until a first save
     * creates one.
     */
    String eventNumber, idString;
    /**
     * The filter passed in the intent; its "colors" list is edited in place, and it also gets the
     * new "image" URL after each upload.
     */
    HashMap<String, Object> filterMap;
    /**
     * Index 0 holds an "[add]" placeholder row for the list adapter, so real text i is drawn by
     * canvas view i - 1.
     */
    List<Map<String, Object>> textItems = new ArrayList<>();
    List<Map<String, Object>> colorItems = new ArrayList<>();
    /**
     * Font names offered in the font list; selectFont stores the entry at the tapped list
     * position.
     */
    final List<String> fonts = Arrays.asList("sidaghis", "marseline-regular", "mengano-regular", "arabella", "allura",
            "mothica-bold", "cupcakia", "milkshake", "alex brush", "rumburak", "library3am", "sk-modernist-bold",
            "amazonas", "typolino-bold", "comfortaa-bold", "regular", "demi", "bold");
    final ArrayList<Target> picassoTargets = new ArrayList<>();
    /**
     * selectedTextIndex is the text the font list edits; pickerIndex and pickerType ("texts" or a
     * layer type) are the item the color picker edits, both set when it opens; hasUnsavedChanges
     * is 1 after any edit and 0 after a successful write.
     */
    int selectedTextIndex = 1, pickerIndex, hasUnsavedChanges;
    String pickerType = "texts";
    /** Pixels per dp: the text list compares positions in dp. */
    float scale;

    View previewView, previewContainer;
    RelativeLayout imagesLayout, textsLayout;
    RecyclerView textsList, colorsList, fontsList;
    LinearLayout picker;
    ColorPickerView pickerView;
    LightnessSlider slider;
    Button saveButton, purchaseButton;
    TextView purchaseTitle;
    Dialog savingDialog;
    TextListAdapter textsAdapter;
    ColorAdapter colorsAdapter;
    FontListAdapter fontsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapchat_editor);
        firestore = FirebaseFirestore.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
        // filterMap must be in the intent, since populateEditor reads it without a null check.
        filterMap = (HashMap<String, Object>) getIntent().getSerializableExtra("filterMap");
        // A missing id becomes empty, which writeFilter treats as a new filter.
        idString = getIntent().getStringExtra("idString") == null ? "" : getIntent().getStringExtra("idString");
        scale = getResources().getDisplayMetrics().density;

        LinearLayout navigation = findViewById(R.id.navigation);
        TextView navigationTitle = findViewById(R.id.navigationTitle);
        ImageButton backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With unsaved edits the helper's exit dialog is shown instead of closing.
                if (hasUnsavedChanges == 1) {
                    helper.showExitDialog(SnapchatEditor.this);
                } else {
                    finish();
                }
            }
        });
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("FILTRO", "FILTER", "FILTRO", "FILTRE", "FILTER", "ФИЛЬТР", getBaseContext()));

        previewContainer = findViewById(R.id.previewContainer);
        previewView = findViewById(R.id.previewView);
        imagesLayout = findViewById(R.id.imagesView);
        textsLayout = findViewById(R.id.textsView);
        textsList = findViewById(R.id.listViewTexts);
        colorsList = findViewById(R.id.listViewColors);
        fontsList = findViewById(R.id.listViewFonts);
        textsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontsList.setLayoutManager(new LinearLayoutManager(this));
        picker = findViewById(R.id.textsColorPicker);
        pickerView = findViewById(R.id.textsColorPickerView);
        slider = findViewById(R.id.textsColorSlider);
        // Links the slider to the picker so lightness changes reach the picker's selected color.
        pickerView.setLightnessSlider(slider);
        Button setColorButton = findViewById(R.id.textsSetColorButton);
        setColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", "Établir la couleur", "Farbe festlegen", "Установить цвет", getBaseContext()));
        setColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor();
            }
        });
        ((TextView) findViewById(R.id.colorsTitle)).setText(helper.localize("Cambia los colores", "Change the colors", "Mude as cores", "Changez les couleurs", "Ändere die Farben", "Измените цвета", getBaseContext()));
        ((TextView) findViewById(R.id.textsTitle)).setText(helper.localize("Escribe los textos", "Specify the texts", "Digite os textos", "Spécifiez les textes", "Gib Texte an", "Укажите тексты", getBaseContext()));

        saveButton = findViewById(R.id.saveButton);
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain save stores the image under "saved/" and does not mark the filter
                // purchased.
                save(false);
            }
        });
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setText(helper.localize("COMPRAR", "PURCHASE", "COMPRAR", "ACHETER", "KAUFEN", "КУПИТЬ", getBaseContext()));
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase();
            }
        });
        purchaseTitle = findViewById(R.id.purchaseTitle);
        helper.styleOutlineButton(saveButton, 76, 218, 100);
        helper.styleOutlineButton(purchaseButton, 76, 218, 100);

        // A completed purchase is consumed before save(true) runs, so the same price product can
        // be bought again for another filter.
        billing = new BillingProcessor(this, helper.getServiceKey(), helper.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
                billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        save(true);
                    }

                    @Override
                    public void onPurchasesError() {
                    }
                });
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // A null throwable gives an empty detail in the toast.
                String message = error == null ? "" : error.getLocalizedMessage();
                helper.showErrorToast("Error:" + message, "Error:" + message, "Erro:" + message, "Erreur :" + message, "Fehler:" + message, "Ошибка:" + message, getBaseContext());
            }

            @Override
            public void onBillingInitialized() {
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }
        });

        // Canvas sizes are scaled by the preview's pixel width, which is zero before layout, so
        // the editor is built on the first layout pass; removing the listener first keeps later
        // layouts from rebuilding the views and losing edits.
        imagesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imagesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                populateEditor();
            }
        });
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection opened in onCreate.
        billing.release();
        super.onDestroy();
    }

    /** Canvas units (1080 across) to pixels. */
    float unit() {
        // Example: a 540 px wide preview gives 0.5, so fontSize 80 draws at 40 px and position 960
        // sits 480 px down.
        return previewView.getWidth() / 1080f;
    }

    public void populateEditor() {
        if (filterMap.get("backgroundPreview") != null) {
            Map<String, Object> c = (Map<String, Object>) filterMap.get("backgroundPreview");
            // Components are fractions from 0 to 1; for example alpha 1 and red 0.5 give 255 and
            // 128 (127.5 rounded).
            previewContainer.setBackgroundColor(Color.argb(Math.round(Float.parseFloat(c.get("alpha").toString()) * 255), Math.round(Float.parseFloat(c.get("red").toString()) * 255), Math.round(Float.parseFloat(c.get("green").toString()) * 255), Math.round(Float.parseFloat(c.get("blue").toString()) * 255)));
        }
        if (filterMap.get("colors") != null) {
            // The list is kept by reference, so layer edits also change the list inside filterMap.
            colorItems = (List<Map<String, Object>>) filterMap.get("colors");
        }
        // Layer views are added in list order, so imagesLayout child k belongs to colorItems entry
        // k, which applyColor and toggleVisibility rely on.
        imagesLayout.removeAllViews();
        for (Map<String, Object> layer : colorItems) {
            ImageView layerView = new ImageView(this);
            layerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            layerView.setScaleType(ImageView.ScaleType.FIT_XY);
            imagesLayout.addView(layerView);
            if (layer.get("image") != null) {
                helper.loadImageIntoView(layer.get("image").toString(), "null", layerView, picassoTargets, false, this);
            }
            showLayer(layer, layerView);
        }
        // A new list, but its item maps are the same objects as in filterMap's texts.
        textItems = new ArrayList<>();
        if (filterMap.get("texts") != null) {
            textItems.addAll((List<Map<String, Object>>) filterMap.get("texts"));
        }
        HashMap<String, Object> addItem = new HashMap<>();
        addItem.put("text", "[add]");
        // The placeholder takes index 0 so the add row comes first in the list; it gets no canvas
        // view, which is why the loop starts at 1.
        textItems.add(0, addItem);
        textsLayout.removeAllViews();
        for (int i = 1; i < textItems.size(); i++) {
            // An empty TextView is added first because showText fetches it as child i - 1.
            textsLayout.addView(new TextView(this));
            showText(i);
        }
        textsAdapter = new TextListAdapter(this, textItems);
        textsList.setAdapter(textsAdapter);
        colorsAdapter = new ColorAdapter(this, colorItems);
        colorsList.setAdapter(colorsAdapter);
        updatePriceText();
    }

    void showLayer(Map<String, Object> layer, ImageView layerView) {
        // SRC_IN paints the layer's opaque pixels in the chosen color while keeping its shape;
        // hidden layers use INVISIBLE, so they keep their place.
        layerView.setColorFilter(colorFromMap((HashMap) layer.get("color")), PorterDuff.Mode.SRC_IN);
        layerView.setVisibility(isInvisible(layer) ? View.INVISIBLE : View.VISIBLE);
    }

    /** Draws text item i (1 and up; 0 is the add button) on the canvas view i - 1. */
    void showText(int i) {
        Map<String, Object> item = textItems.get(i);
        TextView textView = (TextView) textsLayout.getChildAt(i - 1);
        // A missing or empty text falls back to the six localized default texts for the item.
        String text = item.get("text") != null && item.get("text").toString().length() > 0 ? item.get("text").toString() : helper.localize(item.get("textEs").toString(), item.get("textEn").toString(), item.get("textPt").toString(), item.get("textFr").toString(), item.get("textDe").toString(), item.get("textRu").toString(), getBaseContext());
        // "[empty]" marks a text the user cleared: it is non-empty, so it skips the fallback
        // above, and it is shown as blank.
        textView.setText(text.equals("[empty]") ? "" : text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(colorFromMap((HashMap) item.get("color")));
        helper.applyFontOrPrompt(textView, item.get("font").toString(), this);
        // Pixel units make the text follow the canvas scale rather than the device font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(item.get("fontSize").toString()) * unit());
        // Removing font padding drops the extra space above the glyphs, so position measures
        // closer to the text itself.
        textView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // position counts canvas units from the top of the text area.
        params.topMargin = Math.round(Float.parseFloat(item.get("position").toString()) * unit());
        textView.setLayoutParams(params);
        textView.setVisibility(isInvisible(item) ? View.INVISIBLE : View.VISIBLE);
    }

    boolean isInvisible(Map<String, Object> item) {
        // A missing flag means visible; parsing the string form accepts both a Boolean and the
        // text "true".
        return item.get("invisible") != null && Boolean.parseBoolean(item.get("invisible").toString());
    }

    /** Redraws text i and its row after a change. */
    void textChanged(int i) {
        showText(i);
        // The adapter gets the whole list back to refresh its rows.
        textsAdapter.setItems(textItems);
        hasUnsavedChanges = 1;
    }

    public int colorFromMap(HashMap colorMap) {
        // Each channel is capped at 1 and scaled to 0..255, and alpha is always opaque; for
        // example red 1.2, green 0.5, blue 0 gives 255, 128, 0.
        float red = Math.min(1f, Float.parseFloat(colorMap.get("red").toString()));
        float green = Math.min(1f, Float.parseFloat(colorMap.get("green").toString()));
        float blue = Math.min(1f, Float.parseFloat(colorMap.get("blue").toString()));
        return Color.argb(255, Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    public void updateText(int index, String text) {
        // An empty string is stored as "[empty]" so the text stays blank instead of showing the
        // localized default.
        textItems.get(index).put("text", text.length() == 0 ? "[empty]" : text);
        textChanged(index);
    }

    public void addText() {
        // A new text is white, font "demi", 80 units high and 960 units from the top.
        HashMap<String, Object> item = new HashMap<>();
        item.put("text", "[empty]");
        item.put("font", "demi");
        item.put("fontSize", 80);
        item.put("position", 960);
        HashMap<String, Object> color = new HashMap<>();
        color.put("red", 1.0);
        color.put("green", 1.0);
        color.put("blue", 1.0);
        item.put("color", color);
        // Inserted at 1, after the add placeholder; its view goes to child 0, which keeps the i -
        // 1 mapping for every other text.
        textItems.add(1, item);
        textsLayout.addView(new TextView(this), 0);
        showText(1);
        textsAdapter.setItemsAndRefreshTop(textItems);
        hasUnsavedChanges = 1;
    }

    /** Puts text index in the top or the bottom part of the filter. */
    public void showSectionOptions(final int index) {
        String[] sections = {helper.localize("Parte superior", "Top section", "Metade superior", "Section haut", "Obere Hälfte", "Верхняя секция", getBaseContext()),
                helper.localize("Parte inferior", "Bottom section", "Metade inferior", "Section bas", "Untere Hälfte", "Нижняя секция", getBaseContext())};
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setItems(sections, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 puts the text 150 units down, near the top; choice 1 puts it 1650 units
                // down, near the bottom.
                textItems.get(index).put("position", which == 0 ? 150 : 1650);
                textChanged(index);
            }
        }).show();
    }

    public void moveText(int index, boolean down) {
        // Steps of 20 units; the stored value is rounded first, so 960.4 moved down becomes 980.
        textItems.get(index).put("position", Math.round(Float.parseFloat(textItems.get(index).get("position").toString())) + (down ? 20 : -20));
        textChanged(index);
    }

    public void changeFontSize(int index, boolean smaller) {
        // Parsed as an int, so fontSize must hold a whole number.
        int size = Integer.parseInt(textItems.get(index).get("fontSize").toString());
        // Steps of 10 within bounds: starting from a multiple of 10 the size stays between 20 and
        // 300; 80 made smaller becomes 70, 300 cannot grow.
        if (smaller ? size > 20 : size < 300) {
            textItems.get(index).put("fontSize", size + (smaller ? -10 : 10));
            textChanged(index);
        }
    }

    public void showFontOptions(int index) {
        // Remembered for selectFont, which runs later when a font is tapped.
        selectedTextIndex = index;
        // The font list and the color picker share the space, so opening one hides the other.
        picker.setVisibility(View.GONE);
        if (fontsAdapter == null) {
            fontsAdapter = new FontListAdapter(this, fonts);
            fontsList.setAdapter(fontsAdapter);
        } else {
            fontsAdapter.updateFonts(fonts);
        }
        fontsList.setVisibility(View.VISIBLE);
    }

    public void selectFont(int position) {
        textItems.get(selectedTextIndex).put("font", fonts.get(position));
        fontsList.setVisibility(View.GONE);
        textChanged(selectedTextIndex);
    }

    public void showColorPicker(int index, String type) {
        pickerIndex = index;
        pickerType = type;
        // "texts" picks a text item and any other type picks a layer, matching the branch in
        // applyColor.
        List<Map<String, Object>> items = type.equals("texts") ? textItems : colorItems;
        int color = colorFromMap((HashMap) items.get(index).get("color"));
        // Picker and slider both start at the item's current color.
        pickerView.setColor(color, true);
        slider.setColor(color);
        fontsList.setVisibility(View.GONE);
        picker.setVisibility(View.VISIBLE);
    }

    public void editColor(int index, String type) {
        showColorPicker(index, type);
    }

    void applyColor() {
        // Only red, green and blue are kept, as fractions of 255 in the form colorFromMap reads
        // back; alpha is dropped, and 128 becomes about 0.502.
        int selected = pickerView.getSelectedColor();
        HashMap<String, Object> color = new HashMap<>();
        color.put("red", Color.red(selected) / 255.0);
        color.put("green", Color.green(selected) / 255.0);
        color.put("blue", Color.blue(selected) / 255.0);
        picker.setVisibility(View.GONE);
        // The target was fixed by showColorPicker; the text branch sets the unsaved flag through
        // textChanged, while the layer branch sets it directly.
        if (pickerType.equals("texts")) {
            textItems.get(pickerIndex).put("color", color);
            textChanged(pickerIndex);
        } else {
            colorItems.get(pickerIndex).put("color", color);
            // Child pickerIndex of imagesLayout is this layer's view, by the order populateEditor
            // added the views.
            showLayer(colorItems.get(pickerIndex), (ImageView) imagesLayout.getChildAt(pickerIndex));
            colorsAdapter.setItems(colorItems);
            hasUnsavedChanges = 1;
        }
    }

    public void toggleVisibility(int index, String type) {
        Map<String, Object> item = (type.equals("texts") ? textItems : colorItems).get(index);
        // A missing flag counts as visible, so the first toggle hides the item.
        item.put("invisible", !isInvisible(item));
        if (type.equals("texts")) {
            textChanged(index);
        } else {
            showLayer(item, (ImageView) imagesLayout.getChildAt(index));
            colorsAdapter.setItems(colorItems);
            hasUnsavedChanges = 1;
        }
    }

    String price() {
        // Locale.ENGLISH keeps the decimal point a dot on every device; a missing price gives
        // "0.00" and 4.5 gives "4.50".
        return String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(filterMap.get("price") == null ? "0" : filterMap.get("price").toString()));
    }

    void updatePriceText() {
        purchaseTitle.setText(helper.localize("El precio de este filtro es " + price() + "$.", "The price of this filter is " + price() + "$.", "O preço deste filtro é de " + price() + "$.", "Le prix de ce filtre est " + price() + "$.", "Preis für diesen Filter beträgt " + price() + "$.", "Цена данного фильтра " + price() + "$.", getBaseContext()));
    }

    void purchase() {
        if (billing.isInitialized()) {
            // The product id carries the formatted price, so price 4.5 buys "wedding.4.50.filter".
            billing.purchase(this, "wedding." + price() + ".filter");
        } else {
            helper.showErrorToast("Error al conectar con la tienda", "Error connecting to the store", "Erro ao conectar à loja", "Erreur de connexion au magasin", "Fehler beim Verbinden mit dem Store", "Ошибка подключения к магазину", getBaseContext());
        }
    }

    /** The canvas (layers and texts, transparent elsewhere) as a 1080 wide PNG bitmap. */
    Bitmap renderFilter() {
        // At least 1 px each way, because createBitmap rejects a zero size.
        int width = Math.max(1, previewView.getWidth());
        int height = Math.max(1, previewView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the preview view and all its children into the bitmap at screen resolution.
        previewView.draw(new Canvas(bitmap));
        // Rescaled to 1080 wide with the same aspect ratio: a 540 x 900 preview becomes 1080 x
        // 1800.
        return Bitmap.createScaledBitmap(bitmap, 1080, Math.round(1080f * height / width), true);
    }

    /** Uploads the rendered filter and adds (or, with an id, replaces) its "snapchat" document. */
    void save(final boolean purchased) {
        // A new dialog for each save; the upload and write callbacks dismiss it.
        savingDialog = new Dialog(this);
        helper.showLoadingDialog("Guardando", "Saving", "Salvando", "Sauvegarde", "Speichern", "Сохранение", savingDialog, getBaseContext());
        // The current time in milliseconds names the object, so each save uploads a new file under
        // "purchased/" or "saved/".
        final StorageReference reference = storageReference.child("/events/event" + eventNumber + "/snapchat/" + (purchased ? "purchased/" : "saved/") + Calendar.getInstance().getTimeInMillis());
        // The PNG goes to one fixed app-private file, replaced on each save.
        File file = new File(getDir("imageDir", MODE_PRIVATE), "filter.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            renderFilter().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A render or write error is only logged; the upload below still runs with the file as
            // it is.
            AppLog.log(logTag, "render error:" + e);
        }
        // Upload first, then fetch the download URL; a failure in either step reaches the complete
        // listener as an unsuccessful task.
        reference.putFile(Uri.fromFile(file), new StorageMetadata.Builder().setContentType("image/png").build())
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
                        return reference.getDownloadUrl();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if (!task.isSuccessful()) {
                            savingDialog.dismiss();
                            helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", "Erreur de sauvegarde du filtre", "Beim Speichern des Filters ist ein Fehler aufgetreten", "Ошибка при сохранении фильтра", getBaseContext());
                            return;
                        }
                        // The download URL of the uploaded PNG goes into the document.
                        writeFilter(task.getResult().toString(), purchased);
                    }
                });
    }

    void writeFilter(String imageUrl, boolean purchased) {
        // A shallow copy of filterMap, so fields not edited here, such as price, stay in the
        // document.
        Map<String, Object> filter = new HashMap<>(filterMap);
        // Drops the "[add]" placeholder; the copy is needed because subList is only a view of
        // textItems.
        filter.put("texts", new ArrayList<>(textItems.subList(1, textItems.size())));
        filter.put("colors", colorItems);
        filter.put("image", imageUrl);
        filter.put("saved", true);
        if (purchased) {
            filter.put("purchased", true);
        }
        // The date is set by the server when the write is applied.
        filter.put("date", FieldValue.serverTimestamp());
        filterMap.put("image", imageUrl);
        CollectionReference filters = firestore.collection("events").document("event" + eventNumber).collection("snapchat");
        Task<Void> write;
        // With an id, set overwrites that document whole; otherwise a new id is generated and kept
        // in idString, so later saves in this session replace the same document instead of adding
        // another.
        if (idString.length() > 0) {
            write = filters.document(idString).set(filter);
        } else {
            DocumentReference added = filters.document();
            idString = added.getId();
            write = added.set(filter);
        }
        write.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Dismissed for both outcomes.
                savingDialog.dismiss();
                if (!task.isSuccessful()) {
                    helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", "Erreur de sauvegarde du filtre", "Beim Speichern des Filters ist ein Fehler aufgetreten", "Ошибка при сохранении фильтра", getBaseContext());
                    return;
                }
                // Only a successful write clears the flag the back button checks.
                hasUnsavedChanges = 0;
                helper.showSuccessToast("Has guardado el filtro", "You have saved the filter", "Você salvou o filtro", "Vous avez sauvegardé le filtre", "Du hast den Filter gespeichert", "Вы сохранили фильтр", getBaseContext());
            }
        });
    }
}
