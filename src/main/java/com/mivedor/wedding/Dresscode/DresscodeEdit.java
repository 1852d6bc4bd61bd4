/*
 * Creates, edits and deletes one dress-code document under events/event<eventNumber>/dresscode in
 * Firestore, plus an optional photo stored in Firebase Storage at a path keyed by that document's
 * id. onCreate reads the event number from the "profile" preferences and the idString and
 * nextNumber intent extras. A nextNumber of 0 means an existing document is edited and a snapshot
 * listener fills the form; any other value opens a blank form for a new document. Colors live in
 * three parallel integer lists shown by ColorListAdapter and are written on save as 0–1 fractions
 * in a "colors" map. Save creates the document while dressCodeId is empty and updates it
 * afterwards, and the photo upload needs that id, so a document must be saved before its image can
 * be sent.
 */
package com.mivedor.wedding.Dresscode;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.mivedor.wedding.Other.ImagePicker;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.dialog.actionsheet.view.widget.list.ActionSheet;
import ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the dresscode_edit layout. All Firestore and Storage work is asynchronous, and
 * the callbacks touch the views and fields below on the main thread when they complete.
 */
public class DresscodeEdit extends AppCompatActivity {

    String logTag = "DresscodeEdit";

    WeddingViewHelper helper = new WeddingViewHelper();

    SharedPreferences preferences;

    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageRef;

    /**
     * Both lists are replaced with fresh empty lists whenever the form is loaded or reset.
     */
    List<String> keys;
    List<Map<String, Object>> itemMaps;

    RecyclerView recyclerView;
    /**
     * Built in a field initializer, so it exists before onCreate attaches it to recyclerView.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Created once, either on the first snapshot (edit mode) or in onCreate (new mode); later
     * changes are pushed into it with setColors, notifyColorAdded or notifyColorRemoved.
     */
    ColorListAdapter colorAdapter;
    /**
     * Position in the three color lists that the picker writes to. addColorButton points it at a
     * newly added entry, and setColorButton clamps it to the last entry before writing.
     */
    int selectedIndex;
    /**
     * 0 means an existing document is being edited. Any other value is written as the "number"
     * field of a newly created document and is incremented each time the "new" button clears the
     * form for another one.
     */
    int nextNumber = 1;
    /**
     * Set to 1 when the gallery returns an image; uploadButton sends nothing while it is 0, and
     * the "new" reset puts it back to 0.
     */
    int photoChanged = 0;
    /**
     * 1 while the form holds unsaved edits. The back button reads it to choose between the exit
     * dialog and a plain finish.
     */
    int hasChanges = 0;
    /**
     * reds, greens and blues are parallel lists of 0–255 channel values, where index i of each
     * list together forms one color. A new entry starts as 2,2,2, and a last red of 2 is what
     * blocks adding another color.
     */
    List<Integer> reds;
    List<Integer> greens;
    List<Integer> blues;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    EditText groupEditText;
    TextView groupTitle;
    EditText dressesEditText;
    TextView dressesTitle;
    EditText themeEditText;
    TextView themeTitle;
    EditText descriptionEditText;
    TextView descriptionTitle;
    LinearLayout colorPickerLayout;
    Button setColorButton;
    ColorPickerView colorPickerView;
    TextView addColorTitle;
    Button addColorButton;
    Button saveButton;
    ProgressBar savePB;
    Button deleteButton;
    ProgressBar deletePB;
    RelativeLayout deleteLayout;
    CropView cropView;
    TextView uploadPhotoTitle;
    Button galleryButton;
    Button uploadButton;
    ProgressBar uploadPB;
    RelativeLayout deletePhotoLayout;
    Button deletePhotoButton;
    ProgressBar deletePhotoPB;
    NestedScrollView scrollView;
    LinearLayout scrollViewLayout;

    InputMethodManager inputMethodManager;
    /**
     * Empty until a document exists. createDresscode fills it from the new document's reference,
     * and the "new" button clears it again, which routes the next save back to createDresscode.
     */
    String dressCodeId;
    /**
     * Read from the "profile" preferences in onCreate; the Firestore document is named "event" +
     * this value and the Storage path uses the same form.
     */
    String eventNumber;
    /**
     * Kept only so onDestroy can detach the snapshot listener that edit mode registers.
     */
    private ListenerRegistration dresscodeRegistration;

    /**
     * Adds a new document whose id Firestore generates. The text fields, the color map and
     * nextNumber are written together with an empty "photo", because a photo can only be uploaded
     * once the document id exists.
     */
    public void createDresscode() {
        Map<String, Object> dresscodeMap = new HashMap<>();
        dresscodeMap.put("title", groupEditText.getText().toString());
        dresscodeMap.put("description", descriptionEditText.getText().toString());
        dresscodeMap.put("theme", themeEditText.getText().toString());
        dresscodeMap.put("dresses", dressesEditText.getText().toString());
        dresscodeMap.put("colors", buildColorsMap());
        dresscodeMap.put("photo", "");
        dresscodeMap.put("number", nextNumber);
        // add() returns the generated DocumentReference. Each call creates another document, so
        // pressing save twice before the first success arrives writes two documents.
        firestore.collection("events").document("event" + eventNumber).collection("dresscode")
                .add(dresscodeMap)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        // Storing the generated id is what sends later saves to updateDresscode
                        // and unlocks the photo upload. The now-visible deleteLayout holds the
                        // "new" button in this mode.
                        deleteLayout.setVisibility(View.VISIBLE);
                        dressCodeId = documentReference.getId();
                        helper.showSuccessToast("Has guardado el código de vestimenta",
                                "You have saved the dress code",
                                "Você salvou o dress code",
                                "Vous avez actualisé le code vestimentaire",
                                "Du hast den Dresscode aktualisiert",
                                "Вы сохранили дресс-код",
                                getBaseContext());
                        // Cleared only after the write succeeds, so a failed save leaves the form
                        // marked dirty and the back button still asks before leaving.
                        hasChanges = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // dressCodeId stays empty on failure, so the next press of save tries
                        // createDresscode again.
                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        helper.showErrorToast("Error al guardar el código de vestimenta",
                                "Dress code saving error",
                                "Erro ao salvar o dress code",
                                "Erreur de sauvegarde du code vestimentaire",
                                "Beim Speichern des Dresscodes ist ein Fehler aufgetreten",
                                "Ошибка при сохранении дресс-кода",
                                getBaseContext());
                        AppLog.e(logTag, "Error updating document", e);
                    }
                });
    }

    /**
     * Shows the picker preloaded with the stored color at selectedIndex at full alpha. For
     * example, entries 255, 0, 0 at that index open the picker on opaque red.
     */
    public void showColorPicker() {
        colorPickerLayout.setVisibility(View.VISIBLE);
        colorPickerView.setColor(Color.argb(255, reds.get(selectedIndex), greens.get(selectedIndex), blues.get(selectedIndex)),
                true);
    }

    /**
     * Converts each 0–255 channel into a fraction of 255 under 1-based keys. For example, a first
     * color of 255, 51, 0 becomes red1=1.0, green1=0.2 and blue1=0.0. Each list is walked on its
     * own loop, so the key count follows each list's own length.
     */
    public Map<String, Double> buildColorsMap() {
        int index;
        Map<String, Double> colorsMap = new HashMap<>();
        for (index = 0; index < reds.size(); index++) {
            colorsMap.put("red" + (index + 1), ((double) reds.get(index)/ (double) 255));
        }
        for (index = 0; index < greens.size(); index++) {
            colorsMap.put("green" + (index + 1), ((double) greens.get(index)/ (double) 255));
        }
        for (index = 0; index < blues.size(); index++) {
            colorsMap.put("blue" + (index + 1), ((double) blues.get(index)/ (double) 255));
        }
        AppLog.d(logTag, "colorsMap: " + colorsMap);
        return colorsMap;
    }

    /**
     * Removes the entry at selectedIndex from all three lists together so they stay aligned index
     * for index, then passes the shrunken lists and the removed position to the adapter.
     */
    public void removeSelectedColor() {
        reds.remove(selectedIndex);
        greens.remove(selectedIndex);
        blues.remove(selectedIndex);
        colorAdapter.notifyColorRemoved(reds, greens, blues, selectedIndex);
        hasChanges = 1;
    }

    /**
     * Hides the soft keyboard for whatever view has focus.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // With no focused view, a throwaway View stands in, so getWindowToken is never called
            // on null.
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Looks up every view, applies fonts, colors and localized text, and wires all listeners.
     * onCreate calls it before the Firestore and preference fields are set; the listeners reach
     * those fields only when they fire later.
     */
    public void bindViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unsaved edits trigger the helper's exit dialog instead of closing the screen at
                // once.
                if (hasChanges == 1) {
                    helper.showExitDialog(DresscodeEdit.this);
                } else {
                    finish();
                }
            }
        });
        groupEditText = findViewById(R.id.groupEditText);
        groupTitle = findViewById(R.id.groupTitle);
        dressesEditText = findViewById(R.id.dressesEditText);
        dressesTitle = findViewById(R.id.dressesTitle);
        themeEditText = findViewById(R.id.themeEditText);
        themeTitle = findViewById(R.id.themeTitle);
        descriptionEditText = findViewById(R.id.descriptionEditText);
        descriptionTitle = findViewById(R.id.descriptionTitle);
        colorPickerLayout = findViewById(R.id.colorPicker);
        setColorButton = findViewById(R.id.setColorButton);
        colorPickerView = findViewById(R.id.color_picker_view);
        addColorTitle = findViewById(R.id.addColorTitle);
        addColorButton = findViewById(R.id.addColorButton);
        saveButton = findViewById(R.id.saveButton);
        savePB = findViewById(R.id.savePB);
        deleteButton = findViewById(R.id.deleteButton);
        deletePB = findViewById(R.id.deletePB);
        deleteLayout = findViewById(R.id.deleteLayout);
        cropView = findViewById(R.id.crop_view);
        uploadPhotoTitle = findViewById(R.id.uploadPhotoTitle);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadPB = findViewById(R.id.uploadPB);
        deletePhotoLayout = findViewById(R.id.deletePhotoLayout);
        deletePhotoButton = findViewById(R.id.deletePhotoButton);
        deletePhotoPB = findViewById(R.id.deletePhotoPB);
        scrollView = findViewById(R.id.scrollView);
        scrollViewLayout = findViewById(R.id.scrollViewLayout);

        //apply fonts
        helper.applyFont(groupEditText, "demi", getBaseContext());
        helper.applyFont(groupTitle, "regular", getBaseContext());
        helper.applyFont(dressesEditText, "demi", getBaseContext());
        helper.applyFont(dressesTitle, "regular", getBaseContext());
        helper.applyFont(themeEditText, "demi", getBaseContext());
        helper.applyFont(themeTitle, "regular", getBaseContext());
        helper.applyFont(descriptionEditText, "regular", getBaseContext());
        helper.applyFont(descriptionTitle, "regular", getBaseContext());
        helper.applyFont(addColorTitle, "regular", getBaseContext());
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(setColorButton, "bold", getBaseContext());
        helper.applyFont(addColorButton, "bold", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        helper.applyFont(deleteButton, "bold", getBaseContext());
        helper.applyFont(uploadPhotoTitle, "regular", getBaseContext());
        helper.applyFont(galleryButton, "bold", getBaseContext());
        helper.applyFont(uploadButton, "bold", getBaseContext());
        helper.applyFont(deletePhotoButton, "bold", getBaseContext());

        //apply highlight colors
        helper.styleOutlineButton(addColorButton, 0, 0, 0);
        helper.styleOutlineButton(saveButton, 76, 218, 100);
        helper.styleOutlineButton(deleteButton,251, 0, 73);
        helper.styleOutlineButton(galleryButton, 0, 0, 0);
        helper.styleOutlineButton(uploadButton, 76, 218, 100);
        helper.styleOutlineButton(deletePhotoButton, 251, 0, 73);

        // The crop view sits inside scrollView, so without this a vertical drag to pan the image
        // would scroll the page instead.
        cropView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // we can tell the scrollview to not intercept this event
                scrollView.requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the crop view still receives it
                // and can pan or zoom.
                return false;
            }
        });

        // Each localize call takes the same text in Spanish, English, Portuguese, French, German
        // and Russian, in that order, followed by a Context.
        groupEditText.setHint(helper.localize("Grupo",
                "Group",
                "Grupo",
                "Groupe",
                "Gruppe",
                "Группа",
                getBaseContext()));
        groupTitle.setText(helper.localize(
                "Indica a qué grupo pertenece este código de vestimenta. Por ejemplo: Mujeres u Hombres. Este nombre aparecerá si añades más de un código de vestimenta.",
                "Specify, who this dress code is for. For example: Men or Women. If you add only 1 dress code, this name will not be displayed.",
                "Especifique para quem este dress code é destinado. Por exemplo: Mulheres ou Homens. Se você adicionar apenas 1 dress code, esse nome não será exibido.",
                "Spécifiez le groupe des invité(e)s pour ce code vestimentaire. Exemple : Hommes ou Femmes. Si vous n'ajoutez qu'un seul code vestimentaire, le nom du groupe ne sera pas affiché.",
                "Gib an, für wen dieser Dresscode gilt. Zum Beispiel: Frauen oder Männer. Dieser Titel wird den Gästen erst dann angezeigt, wenn du mehr als einen Dresscode hinzufügst.",
                "Укажите, для кого предназначен этот дресс-код. Например: Девушки или Мужчины. Если вы добавите только 1 дресс-код, то это название не будет отображаться.",
                getBaseContext()));
        dressesEditText.setHint(helper.localize("Vestimenta",
                "Clothing",
                "Roupas",
                "Atours",
                "Outfits",
                "Наряды",
                getBaseContext()));
        dressesTitle.setText(helper.localize(
                "Haz una lista de ropa que tienen que poner los invitados. Por ejemplo, los vestidos, las faldas, etc.",
                "List clothing that guests need to wear. For example: Dresses, Skirts.",
                "Liste os itens de guarda-roupa (roupas) que os convidados precisam usar. Por exemplo: Vestidos, Saias.",
                "Listez les éléments vestimentaires établis pour les invité(e)s. Exemple : Robe, Jupe.",
                "Liste die Kleidungsstücke auf, die die Gäste anziehen müssen. Zum Beispiel: Kleider, Röcke.",
                "Перечислите элементы гардероба, которые гостям нужно надеть. Например: Платья, Юбки.",
                getBaseContext()));
        themeEditText.setHint(helper.localize("Tema",
                "Theme",
                "Tema",
                "Thématique",
                "Thema",
                "Тема",
                getBaseContext()));
        themeTitle.setText(helper.localize("Indica el tema de tu evento",
                "Specify the theme of your event",
                "Especifique o tema do seu evento",
                "Spécifiez la thématique du code vestimentaire",
                "Gib das Dresscode Thema an",
                "Укажите тему мероприятия или вид дресс-кода",
                getBaseContext()));
        descriptionEditText.setHint(helper.localize("Descripción",
                "Description",
                "Descrição",
                "Description",
                "Beschreibung",
                "Описание",
                getBaseContext()));
        descriptionTitle.setText(helper.localize("Describe el código de vestimenta",
                "Describe your dress code",
                "Descreva seu dress code",
                "Décrivez le code vestimentaire",
                "Beschreibe den Dresscode",
                "Опишите дресс-код",
                getBaseContext()));
        // The limit of 5 stated here is the one addColorButton enforces with reds.size() < 5.
        addColorTitle.setText(helper.localize("Puedes añadir hasta 5 colores en el código de vestimenta",
                "You can add up to 5 colors of the dress code",
                "Você pode adicionar até 5 cores de dress code",
                "Vous pouvez ajouter 5 couleurs maximum",
                "Du kannst 5 Dresscode Farben hinzufügen",
                "Вы можете добавить до 5 цветов дресс-кода",
                getBaseContext()));
        addColorButton.setText(helper.localize("+COLOR",
                "+COLOR",
                "+COR",
                "+COULEUR",
                "+FARBE",
                "+ЦВЕТ",
                getBaseContext()));
        setColorButton.setText(helper.localize("Establecer color",
                "Set color",
                "Definir a cor",
                "Établir la couleur",
                "Farbe festlegen",
                "Установить цвет",
                getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR",
                "SAVE",
                "SALVAR",
                "SAUVEGARDER",
                "SPEICHERN",
                "СОХРАНИТЬ",
                getBaseContext()));
        uploadPhotoTitle.setText(helper.localize("Sube la imagen con tu código de vestimenta",
                "Upload an image of your dress code",
                "Carregue uma imagem do seu dress code",
                "Téléchargez l'image du code vestimentaire",
                "Lade ein Dresscode Bild hoch",
                "Загрузите изображение дресс-кода",
                getBaseContext()));
        galleryButton.setText(helper.localize("GALERÍA",
                "GALLERY",
                "GALERIA",
                "GALERIE",
                "GALERIE",
                "ГАЛЕРЕЯ",
                getBaseContext()));
        uploadButton.setText(helper.localize("SUBIR",
                "UPLOAD",
                "UPLOAD",
                "TÉLÉCHARGER",
                "HOCHLADEN",
                "ЗАГРУЗИТЬ",
                getBaseContext()));
        deletePhotoButton.setText(helper.localize("ELIMINAR",
                "DELETE",
                "EXCLUIR",
                "SUPPRIMER",
                "ENTFERNEN",
                "УДАЛИТЬ",
                getBaseContext()));
        // Group and description are the two required fields. Their watchers both mark the form
        // dirty and recolor the title with setGrayTextColor, undoing the setErrorTextColor that a
        // failed save applied.
        groupEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                hasChanges = 1;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                helper.setGrayTextColor(groupTitle);
            }
        });
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                hasChanges = 1;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                helper.setGrayTextColor(descriptionTitle);
            }
        });
        // The optional fields only need the dirty flag, so they share the one watcher.
        dressesEditText.addTextChangedListener(dirtyWatcher);
        themeEditText.addTextChangedListener(dirtyWatcher);

        // Appends a placeholder color 2,2,2 and opens the picker for it. The user must then press
        // setColorButton to give it a real value.
        addColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At most five colors can be added. With five entries only the alert shows and the
                // lists are left unchanged.
                if (reds.size() < 5) {
                    if (reds.size() > 0) {
                        // A last red of 2 means the previous placeholder was never set, so the
                        // alert asks the user to pick it first instead of stacking another
                        // placeholder.
                        if (reds.get(reds.size() - 1) != 2) {
                            reds.add(2);
                            greens.add(2);
                            blues.add(2);
                            colorAdapter.notifyColorAdded(reds, greens, blues);
                            // Points the picker at the placeholder just appended, so
                            // setColorButton writes to it.
                            selectedIndex = reds.size()-1;
                            colorPickerLayout.setVisibility(View.VISIBLE);
                            hideKeyboard();
                        } else {
                            helper.showAlertToast("Elige un color antes de añadir uno más",
                                    "Pick a color before you add another one",
                                    "Escolha uma cor antes de adicionar outra",
                                    "Choisissez la couleur avant d'ajouter la suivante",
                                    "Wähle eine Farbe aus, bevor du eine weitere hinzufügst",
                                    "Выберите цвет, прежде чем добавить еще один",
                                    getBaseContext());
                        }
                    } else {
                        // First color: setColors hands the whole lists to the adapter.
                        // selectedIndex is not touched here, and setColorButton clamps any larger
                        // value to index 0 of the one-element lists.
                        reds.add(2);
                        greens.add(2);
                        blues.add(2);
                        colorAdapter.setColors(reds, greens, blues);
                        colorPickerLayout.setVisibility(View.VISIBLE);
                        hideKeyboard();
                    }
                } else {
                    helper.showAlertToast("No puedes añadir más colores",
                            "You can not add more colors",
                            "Você não pode adicionar mais cores",
                            "Vous ne pouvez plus ajouter de couleurs",
                            "Du kannst keine Farben mehr hinzufügen",
                            "Вы не можете добавить больше цветов",
                            getBaseContext());
                }
            }
        });

        // Copies the picker's current color into the entry at selectedIndex, channel by channel,
        // and refreshes the list.
        setColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedIndex can point past the end after a removal. For example, with three
                // colors and selectedIndex 3 it is pulled back to 2, and with empty lists it
                // becomes 0.
                if (selectedIndex >= reds.size()) {
                    selectedIndex = reds.size() - 1;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                }

                // getSelectedColor is read once per channel; Color.red, green and blue pull the
                // 0–255 components out of the packed int.
                reds.set(selectedIndex, Color.red(colorPickerView.getSelectedColor()));
                greens.set(selectedIndex, Color.green(colorPickerView.getSelectedColor()));
                blues.set(selectedIndex, Color.blue(colorPickerView.getSelectedColor()));

                colorAdapter.setColors(reds, greens, blues);
                hasChanges = 1;
            }
        });

        // Saves only when description and group both contain text; otherwise it flags the missing
        // fields.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (descriptionEditText.length() > 0
                        && groupEditText.length() > 0) {
                    helper.showLoadingButton(saveButton, savePB, 76, 218, 100);
                    colorPickerLayout.setVisibility(View.GONE);
                    // An empty id means no document exists yet, so one is created; otherwise the
                    // existing one is updated in place.
                    if (dressCodeId.length() > 0) {
                        updateDresscode();
                    } else {
                        createDresscode();
                    }
                    // Adds 1 to the stored "appAction" counter on every save attempt that passes
                    // validation, before the write has finished.
                    helper.saveIntPreference("appAction", helper.getIntPreference("appAction", getBaseContext()) + 1,
                            getBaseContext());
                } else {
                    // Group is checked after description, so when both are empty the focus ends on
                    // the group field, the first one in the form, while both titles turn to the
                    // error color.
                    if (descriptionEditText.length() == 0) {
                        descriptionEditText.requestFocus();
                        helper.setErrorTextColor(descriptionTitle);
                    }

                    if (groupEditText.length() == 0) {
                        groupEditText.requestFocus();
                        helper.setErrorTextColor(groupTitle);
                    }
                }
            }
        });

        // Opens the system picker for images in external storage. The result comes back in
        // onActivityResult with request code 1.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 1);
            }
        });

        // Uploads the cropped image for the saved document, then stores its download URL in the
        // document's "photo" field.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a saved document there is no id to name the Storage object or the
                // Firestore document, so the user is only told to save first.
                if (dressCodeId.length() > 0) {
                    // Requires both an image in the crop view and a fresh pick from the gallery.
                    // An image that was only loaded from the stored URL leaves photoChanged at 0,
                    // so it is not uploaded again.
                    if (cropView.crop() != null && photoChanged == 1) {
                        helper.showLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                        final StorageReference ref;
                        // One Storage object per dress code: uploading again for the same id
                        // replaces the earlier image.
                        ref = storageRef.child("/events/event" + eventNumber + "/dresscode/" + dressCodeId);
                        // Crops again and scales the result through helper.resizeBitmap with 400
                        // and 400 as the size arguments.
                        Bitmap bitmap = helper.resizeBitmap(cropView.crop(), 400, 400);

                        // The JPEG is written to the app's private "imageDir" directory under a
                        // fixed name, so each upload overwrites the file left by the one before.
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        final File file = new File(directory, "profile.jpg");

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            // Use the compress method on the BitMap object to write image to the OutputStream
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 65, fos);
                        } catch (Exception e) {
                            // If writing the file fails, the button is restored and the method
                            // returns before any upload starts.
                            e.printStackTrace();
                            helper.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                            helper.showImageUploadError(getBaseContext());
                            return;
                        } finally {
                            // Runs on both the success and failure paths, so the stream is closed
                            // before putFile reads the file.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The content type is set explicitly on the upload instead of being left
                        // to Storage to infer.
                        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                        metadataBuilder.setContentType("image/jpg");
                        final StorageMetadata metadata = metadataBuilder.build();

                        // continueWithTask chains the download-URL request after the upload, so
                        // one completion listener sees either the URL or the first failure from
                        // either step.
                        ref.putFile(Uri.fromFile(new File(file.getAbsolutePath())), metadata)
                                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                    @Override
                                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                        // Throwing the upload's exception fails the chained task,
                                        // which lands in the else branch of onComplete below.
                                        if (task.isSuccessful()) {
                                            return ref.getDownloadUrl();
                                        } else {
                                            throw task.getException();
                                        }
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    AppLog.d(logTag, "metadata: " + task.getResult());

                                    // Writes the URL together with the current group text. A title
                                    // edited but not saved is therefore stored by the upload as
                                    // well.
                                    firestore.collection("events").document("event" + eventNumber).collection("dresscode").document(dressCodeId)
                                            .update("title", groupEditText.getText().toString(),
                                                    "photo", task.getResult().toString())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    helper.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                                                    helper.showImageUploadedToast(getBaseContext());
                                                    deletePhotoLayout.setVisibility(View.VISIBLE);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    helper.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                                                    helper.showImageUploadError(getBaseContext());
                                                    AppLog.e(logTag, "Error updating document", e);
                                                }
                                            });
                                } else {
                                    // Covers a failure in either the upload or the download-URL
                                    // request.
                                    helper.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                                    helper.showImageUploadError(getBaseContext());
                                    AppLog.e(logTag, "Error updating document", task.getException());
                                }
                            }
                        });
                    } else {
                        // Reached when no image was picked since the last reset or load.
                        helper.showImagePickPrompt(getBaseContext());
                    }
                } else {
                    helper.showAlertToast("Guarda el código de vestimenta antes de subir la imagen",
                            "Save the dress code before uploading the image",
                            "Salve o dress code antes de carregar a imagem",
                            "Sauvegardez le code vestimentaire avant de télécharger l'image",
                            "Speichere den Dresscode, bevor du ein Bild hochlädst",
                            "Сохраните дресс-код, прежде чем загружать изображение",
                            getBaseContext());
                }
            }
        });

        // Has two roles. In new-document mode (nextNumber not 0) it acts as "new" and clears the
        // form for another document; in edit mode it asks for confirmation and deletes the
        // document.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextNumber != 0) {
                    // The next document gets the following number. For example, a form opened with
                    // nextNumber 3 and saved then cleared writes 4 on its next create.
                    nextNumber++;
                    groupEditText.setText("");
                    dressesEditText.setText("");
                    themeEditText.setText("");
                    descriptionEditText.setText("");
                    // Clearing the id sends the next save to createDresscode instead of updating
                    // the document just written.
                    dressCodeId = "";
                    deleteLayout.setVisibility(View.GONE);
                    deletePhotoLayout.setVisibility(View.GONE);
                    // Fresh lists are created instead of cleared, and the adapter is handed the
                    // new objects.
                    itemMaps = new ArrayList<>();
                    keys = new ArrayList<>();
                    reds = new ArrayList<>();
                    greens = new ArrayList<>();
                    blues = new ArrayList<>();
                    photoChanged = 0;
                    // Guards against an adapter that was never created; the new-document path of
                    // onCreate normally creates it.
                    if (colorAdapter != null) {
                        colorAdapter.setColors(reds, greens, blues);
                    }
                    colorPickerLayout.setVisibility(View.GONE);
                    // An empty URL makes the helper fall back to the "emptyphoto" placeholder.
                    helper.loadImageIntoView("", "emptyphoto", cropView, null, true, DresscodeEdit.this);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(helper.localize("Eliminar",
                            "Delete",
                            "Excluir",
                            "Supprimer",
                            "Entfernen",
                            "Удалить",
                            DresscodeEdit.this));

                    // The sheet has one destructive item. Its title, cancel text and item color
                    // are set before it is shown.
                    ActionSheet actionSheet = new ActionSheet(DresscodeEdit.this, list)
                            .setTitle(helper.localize(
                                    "Eliminar el código de vestimenta\n\n¿Está seguro de que desea eliminar este código de vestimenta?",
                                    "Delete dress code\n\nAre you sure you want to delete this dress code?",
                                    "Excluir o dress code\n\nTem certeza de que deseja excluir o dress code?",
                                    "Supprimer le code vestimentaire\n\nVous voulez supprimer le code vestimentaire ?",
                                    "Dresscode entfernen\n\nSicher, dass du den Dresscode entfernen möchtest?",
                                    "Удалить дресс-код\n\nВы уверены, что хотите удалить дресс-код?",
                                    DresscodeEdit.this))
                            .setCancelText(helper.localize("Cancelar",
                                    "Cancel",
                                    "Cancelar",
                                    "Annuler",
                                    "Abbrechen",
                                    "Отменить",
                                    DresscodeEdit.this))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73));

                    actionSheet.show(new OnItemClickListener() {
                        @Override
                        public void onItemClick(String text, int selectedIndex) {
                            // The parameter selectedIndex shadows the field of the same name; 0 is
                            // the only item, and the field is left untouched.
                            if (selectedIndex == 0) {
                                helper.showLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                // Removes only the Firestore document. The screen closes after
                                // success, and on failure it stays open with the button restored.
                                firestore.collection("events").document("event" + eventNumber).collection("dresscode")
                                        .document(dressCodeId)
                                        .delete()
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                helper.resetLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                                helper.showSuccessToast("Has eliminado el código de vestimenta",
                                                        "You have deleted the dress code",
                                                        "Você excluiu o dress code",
                                                        "Vous avez supprimé le code vestimentaire",
                                                        "Du hast den Dresscode entfernt",
                                                        "Вы удалили дресс-код",
                                                        getBaseContext());

                                                finish();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                helper.resetLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                                helper.showErrorToast("Error al eliminar el código de vestimenta",
                                                        "Dress code deleting error",
                                                        "Erro ao excluir o dress code",
                                                        "Erreur de suppression du code vestimentaire",
                                                        "Beim Entfernen des Dresscodes ist ein Fehler aufgetreten",
                                                        "Ошибка при удалении дресс-кода",
                                                        getBaseContext());
                                                AppLog.e(logTag, "Error updating document", e);
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        });

        // Asks for confirmation, then clears the "photo" field and afterwards deletes the stored
        // image.
        deletePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> list = new ArrayList<>();
                list.add(helper.localize("Eliminar",
                        "Delete",
                        "Excluir",
                        "Supprimer",
                        "Entfernen",
                        "Удалить",
                        DresscodeEdit.this));

                ActionSheet actionSheet = new ActionSheet(DresscodeEdit.this, list)
                        .setTitle(helper.localize(
                                "Eliminar la imagen\n\n¿Estás segura de que deseas eliminar la imagen?",
                                "Delete the image\n\nAre you sure you want to delete this image?",
                                "Excluir a imagem\n\nTem certeza de que deseja excluir a imagem?",
                                "Supprimer l'image\n\nVous voulez supprimer l'image ?",
                                "Bild entfernen\n\nSicher, dass du das Bild entfernen möchtest?",
                                "Удалить изображение\n\nВы уверены, что хотите удалить изображение?",
                                DresscodeEdit.this))
                        .setCancelText(helper.localize("Cancelar",
                                "Cancel",
                                "Cancelar",
                                "Annuler",
                                "Abbrechen",
                                "Отменить",
                                DresscodeEdit.this))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73));

                actionSheet.show(new OnItemClickListener() {
                    @Override
                    public void onItemClick(String text, int selectedIndex) {
                        if (selectedIndex == 0) {
                            helper.showLoadingButton(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                            // The document is updated first, so the image disappears from the
                            // dress code even if deleting the Storage object later fails.
                            firestore.collection("events").document("event" + eventNumber).collection("dresscode").document(dressCodeId)
                                    .update("photo", "")
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            helper.showSuccessToast("Has eliminado la imagen",
                                                    "You have deleted the image",
                                                    "Você excluiu a imagem",
                                                    "Vous avez supprimé l'image",
                                                    "Du hast das Bild entfernt",
                                                    "Вы удалили изображение",
                                                    getBaseContext());
                                            deletePhotoLayout.setVisibility(View.GONE);
                                            // Clears the crop view at once, without waiting for
                                            // the Storage delete.
                                            cropView.setImageDrawable(null);

                                            // Same event and dress-code id as the upload path, so
                                            // this targets the object the upload wrote for this
                                            // document.
                                            storageRef.child("events/event" + eventNumber + "/dresscode/" + dressCodeId)
                                                    .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    helper.resetLoadingButton(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // A failed Storage delete is only logged. The user
                                                    // has already seen the success toast for the
                                                    // document update.
                                                    helper.resetLoadingButton(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                                                    AppLog.e(logTag, "Error deleting image", e);
                                                }
                                            });
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // The document update failed, so the Storage object is
                                            // left alone and the photo layout stays visible.
                                            helper.resetLoadingButton(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                                            helper.showErrorToast("Error al eliminar la imagen",
                                                    "Image deleting error",
                                                    "Erro ao excluir a imagem",
                                                    "Erreur de suppression de l'image",
                                                    "Beim Entfernen des Bildes ist ein Fehler aufgetreten",
                                                    "Ошибка при удалении изображения",
                                                    getBaseContext());
                                            AppLog.e(logTag, "Error deleting photo", e);
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes only the editable fields and the color map. "photo" and "number" keep their stored
     * values, and Firestore's update fails if the document no longer exists.
     */
    public void updateDresscode() {
        firestore.collection("events").document("event" + eventNumber).collection("dresscode").document(dressCodeId)
                .update("title", groupEditText.getText().toString(),
                        "description", descriptionEditText.getText().toString(),
                        "theme", themeEditText.getText().toString(),
                        "dresses", dressesEditText.getText().toString(),
                        "colors", buildColorsMap())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        helper.showSuccessToast("Has actualizado el código de vestimenta",
                                "You have updated the dress code",
                                "Você atualizou o dress code",
                                "Vous avez actualisé le code vestimentaire",
                                "Du hast den Dresscode aktualisiert",
                                "Вы обновили дресс-код",
                                getBaseContext());
                        // In edit mode the snapshot listener also fires after this write and
                        // resets the form from the stored values.
                        hasChanges = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        helper.showErrorToast("Error al actualizar el código de vestimenta",
                                "Dress code updating error",
                                "Erro ao atualizar o dress code",
                                "Erreur d'actualisation du code vestimentaire",
                                "Bei der Aktualisierung des Dresscodes ist ein Fehler aufgetreten",
                                "Ошибка при обновлении дресс-кода",
                                getBaseContext());
                        AppLog.e(logTag, "Error updating document", e);
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sets photoChanged for a picked image only.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Decodes the chosen image through ImagePicker; the crop view then holds it until it is
        // uploaded or replaced.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        photoChanged = 1;

        cropView.setImageBitmap(bitmap);
    }

    /**
     * A field initializer, so it already exists when onCreate calls bindViews and passes it to the
     * two optional fields.
     */
    private TextWatcher dirtyWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i,
                                      int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i,
                                  int i1, int i2) {
        }

        // Only the after-change callback matters here: any edit marks the form dirty.
        public void afterTextChanged(Editable editable) {
            hasChanges = 1;
        }
    };

    /**
     * Sets the screen up in order: views and listeners, then Firebase handles and the event
     * number, then the color list, then the mode chosen by the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dresscode_edit);
        // Must come before anything that touches the views below, since it assigns every view
        // field.
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        preferences = getSharedPreferences("profile",
                Context.MODE_PRIVATE);
        // A missing value gives "", which makes the paths in this file use "event" with no number.
        eventNumber = preferences.getString("eventNumber", "");

        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null,
                "Edit", getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps the keyboard hidden when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Absent for a new document. Null is turned into "" because save, upload and the "new"
        // reset all call length() on it.
        dressCodeId = getIntent().getStringExtra("idString");
        if (dressCodeId == null) {
            dressCodeId = "";
        }
        inputMethodManager = (InputMethodManager) getSystemService(getBaseContext().INPUT_METHOD_SERVICE);

        // Defaults to 0 when the extra is missing, which selects edit mode below.
        nextNumber = getIntent().getIntExtra("nextNumber", 0);

        if (nextNumber == 0) {
            // Edit mode listens to the document instead of reading it once. Firestore calls back
            // with the current state and again on every later change, including this screen's own
            // writes, and each callback overwrites the form.
            dresscodeRegistration = firestore.collection("events").document("event" + eventNumber).collection("dresscode").document(dressCodeId)
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                    // The lists are replaced at the start of every callback, even one that ends in
                    // an error, so the color lists never carry entries from an earlier snapshot.
                    itemMaps = new ArrayList<>();
                    keys = new ArrayList<>();
                    reds = new ArrayList<>();
                    greens = new ArrayList<>();
                    blues = new ArrayList<>();

                    if (error != null) {
                        AppLog.e(logTag, "Listen failed.", error);
                        return;
                    } else if (snapshot != null && snapshot.exists()) {
                        // The setText calls fire the text watchers and set hasChanges to 1; the
                        // reset at the end of this branch clears it again.
                        groupEditText.setText(snapshot.get("title").toString());
                        themeEditText.setText(snapshot.get("theme").toString());
                        dressesEditText.setText(snapshot.get("dresses").toString());
                        descriptionEditText.setText(snapshot.get("description").toString());
                        if (snapshot.get("photo").toString().length() > 0) {
                            // The stored photo is loaded only while cropView.crop() returns null,
                            // so an image already in the crop view is not replaced by a later
                            // snapshot.
                            if (cropView.crop() == null) {
                                helper.loadImageIntoView(snapshot.get("photo").toString(), "emptyphoto",
                                        cropView, null, true, DresscodeEdit.this);
                                deletePhotoLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No stored photo: the placeholder is shown and the delete-photo
                            // controls are hidden.
                            cropView.setImageResource(R.drawable.emptyphoto);
                            deletePhotoLayout.setVisibility(View.GONE);
                        }

                        int index;

                        // Tries keys 0 to 5, six passes. buildColorsMap writes keys from 1, so
                        // "red0" is absent and that pass ends in the catch; for example, a stored
                        // map with red1 and red2 yields two colors from passes 1 and 2.
                        for (index = 0; index <=5; index++) {
                            JSONObject json = null;
                            try {
                                // The colors field is turned into text and parsed as a JSON object
                                // on each pass; a missing key makes json.get throw JSONException.
                                json = new JSONObject(snapshot.get("colors").toString());
                                // Stored fractions are scaled back to 0–255 and rounded. For
                                // example, 0.2 becomes 51, and 1.0 becomes 255.
                                reds.add(Math.round(Float.parseFloat(json.get("red" + index).toString()) * 255));
                                greens.add(Math.round(Float.parseFloat(json.get("green" + index).toString()) * 255));
                                blues.add(Math.round(Float.parseFloat(json.get("blue" + index).toString()) * 255));
                            } catch (JSONException e) {
                                // Missing keys are only logged, and that index is skipped.
                                AppLog.d(logTag, "json exc:" + e);
                            }
                        }

                        // The adapter is created on the first snapshot; later snapshots hand it
                        // the new lists.
                        if (colorAdapter == null) {
                            colorAdapter = new ColorListAdapter(DresscodeEdit.this, reds, greens, blues);
                            try {
                                recyclerView.setAdapter(colorAdapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            colorAdapter.setColors(reds, greens, blues);
                        }

                        // Freshly loaded values count as saved, so leaving straight after a load
                        // does not bring up the exit dialog.
                        hasChanges = 0;
                    }
                }
            });

            // Edit mode shows the red delete button from the start, since the document already
            // exists.
            deleteButton.setText(helper.localize("ELIMINAR",
                    "DELETE",
                    "EXCLUIR",
                    "SUPPRIMER",
                    "ENTFERNEN",
                    "УДАЛИТЬ",
                    getBaseContext()));
            helper.styleOutlineButton(deleteButton, 251, 0, 73);
            deleteButton.setTextColor(Color.argb(255, 251, 0, 73));

            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            // New-document mode: a blank form with empty color lists, and the same button
            // relabeled "NEW" in green.
            navigationTitle.setText(helper.localize("NUEVO",
                    "NEW",
                    "NOVO",
                    "NOUVEAU",
                    "NEU",
                    "НОВЫЙ",
                    getBaseContext()));
            itemMaps = new ArrayList<>();
            keys = new ArrayList<>();
            reds = new ArrayList<>();
            greens = new ArrayList<>();
            blues = new ArrayList<>();

            if (colorAdapter == null) {
                colorAdapter = new ColorListAdapter(this, reds, greens, blues);

                try {
                    recyclerView.setAdapter(colorAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                colorAdapter.setColors(reds, greens, blues);
            }

            // Relabeled because in this mode the button clears the form for another new document.
            deleteButton.setText(helper.localize("NUEVO",
                    "NEW",
                    "NOVO",
                    "NOUVEAU",
                    "NEUE",
                    "НОВЫЙ",
                    getBaseContext()));

            cropView.setImageResource(R.drawable.emptyphoto);

            helper.styleOutlineButton(deleteButton,76, 218, 100);
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));

            // Hidden until createDresscode succeeds, so the "new" action appears only after a
            // document has been saved.
            deleteLayout.setVisibility(View.GONE);
        }

        helper.setFullscreenSystemUi(getWindow());
    }

    /**
     * Detaches the snapshot listener so its callbacks stop touching this activity's views after it
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (dresscodeRegistration != null) {
            // Set to null after removal so the registration cannot be removed a second time.
            dresscodeRegistration.remove();
            dresscodeRegistration = null;
        }
        super.onDestroy();
    }
}
