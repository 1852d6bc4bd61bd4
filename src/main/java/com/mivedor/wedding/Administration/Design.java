/*
 * Lets the user choose the text and background colours of the menu and navigation bar and the
 * general text colour for one event, preview them live and write them to Firestore. onCreate binds
 * the views, then listens to the event's design/colors document. Each snapshot goes to
 * WeddingViewHelper, and the five colour fields are read back from it and painted onto the
 * previews. A change button opens an inline picker seeded with the current colour, and the
 * picker's set button copies the choice into the field. Save writes every colour as 0 to 1
 * components, and pickerActive marks unsaved picks for the back button.
 */
package com.mivedor.wedding.Administration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All screen state lives in plain fields, and savedInstanceState is not read here, so after
 * recreation the colours return only through the snapshot listener.
 */
public class Design extends AppCompatActivity {

    // Variables

    String logTag = "Design";
    /**
     * The helper handles fonts, localisation, button styling, toasts and colour settings. The five
     * colour getters used in onCreate take a Context, so the working colours are fetched through
     * the helper, not read from the snapshot directly.
     */
    WeddingViewHelper helper = new WeddingViewHelper();

    SharedPreferences prefs;
    /**
     * Read once in onCreate from the "profile" preferences, with "" as the default, and appended
     * to "event" to form the document id for both the listener and the save. The save listener is
     * created in bindViews before this is assigned, which works because the field is read only
     * when the button is clicked.
     */
    String eventNumber;
    
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    
    TextView headerTitle;

    TextView menuTitle;
    RelativeLayout menuView;
    TextView menuViewTitle;
    ImageButton menuViewIcon;

    TextView menuTextColorTitle;
    ImageButton menuTextColorImageButton;
    Button menuTextColorButton;

    TextView menuBackgroundColorTitle;
    ImageButton menuBackgroundColorImageButton;
    Button menuBackgroundColorButton;

    TextView navbarTitle;
    LinearLayout navbarView;
    TextView navbarViewTitle;
    ImageButton navbarViewButton;

    TextView navbarTextColorTitle;
    Button navbarTextColorButton;
    ImageButton navbarTextColorImageButton;

    TextView navbarBackgroundColorTitle;
    Button navbarBackgroundColorButton;
    ImageButton navbarBackgroundColorImageButton;

    TextView generalTitle;
    ImageView generalViewImage;
    TextView generalViewTitle;

    TextView generalTextColorTitle;
    ImageButton generalTextColorImageButton;
    Button generalTextColorButton;

    Button saveButton;
    ProgressBar saveProgressBar;

    /**
     * There is one inline picker per section. showPicker makes one of them visible and hides the
     * other two, and all three are hidden when saving.
     */
    LinearLayout menuColorPicker;
    Button menuSetColorButton;
    ColorPickerView menuColorPickerView;
    LightnessSlider menuColorSlider;

    LinearLayout navbarColorPicker;
    Button navbarSetColorButton;
    ColorPickerView navbarColorPickerView;
    LightnessSlider navbarColorSlider;

    LinearLayout generalColorPicker;
    Button generalSetColorButton;
    ColorPickerView generalColorPickerView;
    LightnessSlider generalColorSlider;

    /**
     * Working colours as packed ARGB ints. They stay 0 until the first snapshot event, and every
     * later event overwrites them, including picks not yet saved. Save writes only their red,
     * green and blue parts.
     */
    int menuTextColor = 0;
    int menuBackgroundColor = 0;
    int navbarTextColor = 0;
    int navbarBackgroundColor = 0;
    int generalTextColor = 0;
    /**
     * Record which section ("menu", "navbar", "general") and which target ("text", "background")
     * the open picker edits. showPicker sets them and applySelectedColor reads them. Until a
     * picker has been opened they are empty, and applySelectedColor then changes no colour.
     */
    String currentSection = "";
    String currentTarget = "";

    FirebaseFirestore firestore;
    /**
     * Holds the snapshot listener registration from onCreate so it can be detached later.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();

    /**
     * Becomes 1 once a picked colour has been applied and returns to 0 after a successful save.
     * While it is 1, the back button shows the exit dialog instead of finishing. A failed save
     * leaves it at 1.
     */
    int pickerActive = 0;

    // Image targets
    final ArrayList<Target> imageTargets = new ArrayList<>();

    // View bindings

    public void bindViews() {
        // Must run after setContentView, because every lookup here is against the inflated design
        // layout. The listeners wired below read the colour fields, firestore and eventNumber when
        // clicked, not now.
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An applied but unsaved pick keeps pickerActive at 1, so leaving goes through the
                // helper's exit dialog. Otherwise the screen simply closes.
                if(pickerActive == 1) {
                    helper.showExitDialog(Design.this);
                } else {
                    finish();
                }
            }
        });

        headerTitle = findViewById(R.id.headerTitle);

        menuTitle = findViewById(R.id.menuTitle);
        menuView = findViewById(R.id.menuView);
        menuViewTitle = findViewById(R.id.menuViewTitle);
        menuViewIcon =findViewById(R.id.menuViewIcon);

        menuTextColorTitle = findViewById(R.id.menuTextColorTitle);
        menuTextColorImageButton = findViewById(R.id.menuTextColorImageButton);
        menuTextColorButton = findViewById(R.id.menuTextColorButton);

        menuBackgroundColorTitle = findViewById(R.id.menuBackgroundColorTitle);
        menuBackgroundColorImageButton = findViewById(R.id.menuBackgroundColorImageButton);
        menuBackgroundColorButton = findViewById(R.id.menuBackgroundColorButton);

        navbarTitle = findViewById(R.id.navbarTitle);
        navbarView = findViewById(R.id.navbarView);
        navbarViewTitle = findViewById(R.id.navbarViewTitle);
        navbarViewButton = findViewById(R.id.navbarViewButton);

        navbarTextColorTitle = findViewById(R.id.navbarTextColorTitle);
        navbarTextColorButton = findViewById(R.id.navbarTextColorButton);
        navbarTextColorImageButton = findViewById(R.id.navbarTextColorImageButton);

        navbarBackgroundColorTitle = findViewById(R.id.navbarBackgroundColorTitle);
        navbarBackgroundColorButton = findViewById(R.id.navbarBackgroundColorButton);
        navbarBackgroundColorImageButton = findViewById(R.id.navbarBackgroundColorImageButton);

        generalTitle = findViewById(R.id.generalTitle);
        generalViewImage = findViewById(R.id.generalViewImage);
        generalViewTitle = findViewById(R.id.generalViewTitle);

        generalTextColorTitle = findViewById(R.id.generalTextColorTitle);
        generalTextColorImageButton = findViewById(R.id.generalTextColorImageButton);
        generalTextColorButton = findViewById(R.id.generalTextColorButton);

        saveButton = findViewById(R.id.saveButton);
        saveProgressBar = findViewById(R.id.savePB);

        menuColorPicker = findViewById(R.id.menuColorPicker);
        menuSetColorButton = findViewById(R.id.menuSetColorButton);
        menuColorPickerView = findViewById(R.id.menuColorPickerView);
        menuColorSlider = findViewById(R.id.menuColorSlider);

        navbarColorPicker = findViewById(R.id.navbarColorPicker);
        navbarSetColorButton = findViewById(R.id.navbarSetColorButton);
        navbarColorPickerView = findViewById(R.id.navbarColorPickerView);
        navbarColorSlider = findViewById(R.id.navbarColorSlider);

        generalColorPicker = findViewById(R.id.generalColorPicker);
        generalSetColorButton = findViewById(R.id.generalSetColorButton);
        generalColorPickerView = findViewById(R.id.generalColorPickerView);
        generalColorSlider = findViewById(R.id.generalColorSlider);

        // Apply fonts
        helper.applyFont(headerTitle,"regular", getBaseContext());
        // Section titles use the demi weight, descriptive labels use regular and buttons use bold,
        // each applied through the helper with the base context.
        helper.applyFont(menuTitle,"demi", getBaseContext());
        helper.applyFont(menuViewTitle,"demi", getBaseContext());
        helper.applyFont(menuTextColorTitle,"regular", getBaseContext());
        helper.applyFont(menuTextColorButton,"bold", getBaseContext());
        helper.applyFont(menuBackgroundColorTitle,"regular", getBaseContext());
        helper.applyFont(menuBackgroundColorButton,"bold", getBaseContext());
        helper.applyFont(navbarTitle,"demi", getBaseContext());
        helper.applyFont(navbarViewTitle,"demi", getBaseContext());
        helper.applyFont(navbarTextColorTitle,"regular", getBaseContext());
        helper.applyFont(navbarTextColorButton,"bold", getBaseContext());
        helper.applyFont(navbarBackgroundColorTitle,"regular", getBaseContext());
        helper.applyFont(navbarBackgroundColorButton,"bold", getBaseContext());
        helper.applyFont(generalTitle,"demi", getBaseContext());
        helper.applyFont(generalViewTitle,"regular", getBaseContext());
        helper.applyFont(generalTextColorTitle,"regular", getBaseContext());
        helper.applyFont(generalTextColorButton,"bold", getBaseContext());
        helper.applyFont(saveButton,"bold", getBaseContext());
        helper.applyFont(menuSetColorButton,"bold", getBaseContext());
        helper.applyFont(navbarSetColorButton,"bold", getBaseContext());
        helper.applyFont(generalSetColorButton,"bold", getBaseContext());

        // Apply style
        helper.styleSolidButton(saveButton, 76, 218, 100);
        // The image target list is a field, so the targets for loads started here stay referenced
        // for as long as the activity lives. The sample text is later recoloured over this
        // background so its contrast can be judged.
        helper.loadBackgroundImage(generalViewImage, imageTargets, this);
        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // Set UI texts
        navigationTitle.setText(helper.localize("DISEÑO", "DESIGN", "DESIGN", "PERSONNALISATION", "DESIGN", "ДИЗАЙН", getBaseContext()));
        // Each localize call takes the same text in Spanish, English, Portuguese, French, German
        // and Russian, in that order, and the helper picks the variant that is shown.
        headerTitle.setText(helper.localize("Aquí puedes instalar los colores para modificar el diseño de tu perfil", "Here you can set your own colors for different design elements of the profile", "Aqui você pode escolher as cores para diferentes elementos do perfil", "Ici vous pouvez établir les couleurs pour les éléments différents du profil", "Hier kannst du eigene Farben für verschiedene Elemente des Profils festlegen", "Здесь вы можете установить свои цвета для разных элементов профиля", getBaseContext()));
        menuTitle.setText(helper.localize("Menú", "Menu", "Menu", "Menu", "Menü", "Меню", getBaseContext()));
        // The menu preview title is upper-cased after localisation, which matches the capitalised
        // notification text in the navbar preview.
        menuViewTitle.setText(helper.localize("Administración", "Administration", "Gerenciamento", "Administration", "Administration", "Администрирование", getBaseContext()).toUpperCase());
        navbarTitle.setText(helper.localize("Barra de navegación", "Navigation bar", "Barra de navegação", "Barre de navigation", "Navigationsleiste", "Панель навигации", getBaseContext()));
        navbarViewTitle.setText(helper.localize("NOTIFICACIONES", "NOTIFICATIONS", "NOTIFICAÇÕES", "NOTIFICATIONS", "MITTEILUNGEN", "УВЕДОМЛЕНИЯ", getBaseContext()));
        generalTitle.setText(helper.localize("Texto", "Text", "Texto", "Texte", "Text", "Текст", getBaseContext()));
        generalViewTitle.setText(helper.localize("Ejemplo de texto con el fondo elegido para que puedas comprobar si se ve bien", "Example of the text with your background so you can check if the text is clearly visible", "Amostra do texto com o fundo para que você possa verificar se o texto está claramente visível", "Exemple du texte sur votre fond choisi pour voir si le texte se lit bien", "Beispieltext mit deinem Hintergrundbild, damit du überprüfen kannst, ob der Text gut zu sehen ist", "Пример текста с вашим фоном, чтобы вы могли проверить, хорошо ли виден текст", getBaseContext()));
        menuSetColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", "Établir la couleur", "Farbe festlegen", "Установить цвет", getBaseContext()));
        navbarSetColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", "Établir la couleur", "Farbe festlegen", "Установить цвет", getBaseContext()));
        generalSetColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", "Établir la couleur", "Farbe festlegen", "Установить цвет", getBaseContext()));
        menuTextColorTitle.setText(helper.localize("Color de texto", "Text color", "Cor do texto", "Couleur du texte", "Textfarbe", "Цвет текста", getBaseContext()));
        navbarTextColorTitle.setText(helper.localize("Color de texto", "Text color", "Cor do texto", "Couleur du texte", "Textfarbe", "Цвет текста", getBaseContext()));
        generalTextColorTitle.setText(helper.localize("Color de texto", "Text color", "Cor do texto", "Couleur du texte", "Textfarbe", "Цвет текста", getBaseContext()));
        menuBackgroundColorTitle.setText(helper.localize("Color de fondo", "Background color", "Cor de fundo", "Couleur de fond", "Hintergrundfarbe", "Цвет фона", getBaseContext()));
        navbarBackgroundColorTitle.setText(helper.localize("Color de fondo", "Background color", "Cor de fundo", "Couleur de fond", "Hintergrundfarbe", "Цвет фона", getBaseContext()));
        menuTextColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", "Changer", "Farbe ändern", "Поменять цвет", getBaseContext()));
        menuBackgroundColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", "Changer", "Farbe ändern", "Поменять цвет", getBaseContext()));
        navbarTextColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", "Changer", "Farbe ändern", "Поменять цвет", getBaseContext()));
        navbarBackgroundColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", "Changer", "Farbe ändern", "Поменять цвет", getBaseContext()));
        generalTextColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", "Changer", "Farbe ändern", "Поменять цвет", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));

        // Set listeners
        menuSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three set buttons call the same method. Which colour it changes depends on
                // currentSection and currentTarget from the last showPicker call, not on which
                // button was pressed.
                applySelectedColor();
            }
        });
        menuTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each change button passes its own section and target, so the picker opens on
                // that exact colour.
                showPicker("menu", "text");
            }
        });
        menuBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker("menu", "background");
            }
        });
        navbarSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySelectedColor();
            }
        });
        navbarTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker("navbar", "text");
            }
        });
        navbarBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker("navbar", "background");
            }
        });
        generalSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySelectedColor();
            }
        });
        generalTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker("general", "text");
            }
        });
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animate button
                helper.showLoadingButton(saveButton, saveProgressBar, 76, 218, 100);

                // Hide color pickers
                menuColorPicker.setVisibility(View.GONE);
                // Pickers are closed before the write. Save sends only the working colour fields,
                // so a colour still sitting in a picker but not applied with its set button is not
                // saved.
                navbarColorPicker.setVisibility(View.GONE);
                generalColorPicker.setVisibility(View.GONE);

                // Prepare colors
                Map<String, Object> menuColors = new HashMap<>();
                // Each channel is scaled from 0..255 to 0..1; for example, red 128 becomes 128 /
                // 255.0 ≈ 0.502. Alpha is dropped, so only the RGB part of each colour is stored.
                menuColors.put("textColorRed", toUnitRange(Color.red(menuTextColor)));
                menuColors.put("textColorGreen", toUnitRange(Color.green(menuTextColor)));
                menuColors.put("textColorBlue", toUnitRange(Color.blue(menuTextColor)));
                menuColors.put("backgroundColorRed", toUnitRange(Color.red(menuBackgroundColor)));
                menuColors.put("backgroundColorGreen", toUnitRange(Color.green(menuBackgroundColor)));
                menuColors.put("backgroundColorBlue", toUnitRange(Color.blue(menuBackgroundColor)));

                Map<String, Object> navbarColors = new HashMap<>();
                navbarColors.put("textColorRed", toUnitRange(Color.red(navbarTextColor)));
                navbarColors.put("textColorGreen", toUnitRange(Color.green(navbarTextColor)));
                navbarColors.put("textColorBlue", toUnitRange(Color.blue(navbarTextColor)));
                navbarColors.put("backgroundColorRed", toUnitRange(Color.red(navbarBackgroundColor)));
                navbarColors.put("backgroundColorGreen", toUnitRange(Color.green(navbarBackgroundColor)));
                navbarColors.put("backgroundColorBlue", toUnitRange(Color.blue(navbarBackgroundColor)));

                // The general section has only a text colour, so its map holds three keys, against
                // six for menu and navbar.
                Map<String, Object> generalColors = new HashMap<>();
                generalColors.put("textColorRed", toUnitRange(Color.red(generalTextColor)));
                generalColors.put("textColorGreen", toUnitRange(Color.green(generalTextColor)));
                generalColors.put("textColorBlue", toUnitRange(Color.blue(generalTextColor)));

                // Prepare data
                Map<String, Object> data = new HashMap<>();
                // The nested maps become fields named menu, navbar and general inside the colors
                // document.
                data.put("menu", menuColors);
                data.put("navbar", navbarColors);
                data.put("general", generalColors);

                // Save
                firestore.collection("events").document("event" + eventNumber).collection("design").document("colors").set(data, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    // With SetOptions.merge, the listed fields are written and any other fields
                    // already in the colors document are kept. A successful write also raises a
                    // snapshot event, after which the listener re-reads all colours through the
                    // helper.
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The loading state is undone in both outcomes, using the same 76, 218,
                        // 100 triple that styleSolidButton and showLoadingButton received, so the
                        // button is restored consistently.
                        helper.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                        helper.showSuccessToast("Has actualizado el diseño", "You have updated the design", "Você atualizou o design", "Vous avez actualisé la personnalisation", "Du hast das Design aktualisiert", "Вы обновили дизайн", getBaseContext());
                        // Only a confirmed write clears the unsaved flag, so pressing back
                        // afterwards leaves without the dialog.
                        pickerActive = 0;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        helper.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                        helper.showErrorToast("Error al actualizar el diseño", "Design updating error", "Erro ao atualizar o design", "Erreur d'actualisation de la personnalisation", "Bei der Aktualisierung des Designs ist ein Fehler aufgetreten", "Ошибка при обновлении дизайна", getBaseContext());
                        // pickerActive stays 1 here, so the exit dialog still guards the colours
                        // that were not written.
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
            }
        });
        
    }

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before bindViews looks up its views.
        setContentView(R.layout.design);

        bindViews();

        // Get current event number
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // If no number is stored, the empty default produces the document id "event".
        eventNumber = prefs.getString("eventNumber", "");

        // Get event configuration
        firestore = FirebaseFirestore.getInstance();
        // The registration is kept so onDestroy can detach it. Firestore delivers the current
        // state of the document first and then every change to it.
        registrations.add(firestore.collection("events").document("event" + eventNumber).collection("design").document("colors").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // On an error or a missing snapshot nothing is stored, yet the colours below are
                // still read from the helper. The previews therefore show whatever the helper
                // already holds.
                if (e != null || snapshot == null) {
                    AppLog.error(logTag, "Listen failed.", e);
                } else {
                    // getData() is null when the document does not exist, and it is passed on
                    // unchanged.
                    helper.saveFloatSettings(snapshot.getData(), getBaseContext());
                }

                // Every event, successful or not, replaces all five working colours and discards
                // any pick made since the last save.
                menuTextColor = helper.getMenuTextColor(getBaseContext());
                menuBackgroundColor = helper.getMenuBackgroundColor(getBaseContext());
                navbarTextColor = helper.getNavbarTextColor(getBaseContext());
                navbarBackgroundColor = helper.getNavbarBackgroundColor(getBaseContext());
                generalTextColor = helper.getTextColor(getBaseContext());

                // Repaints all three previews and every swatch from the values just read.
                applyAllColors();
            }
        }));

        // Fullscreen mode
        helper.setFullscreenSystemUi(this.getWindow());
    }

    // Color picker

    public void showPicker(String selectedSection, String selectedTarget) {
        // Activate the selected color picker
        if(selectedSection.equals("menu")) {
            // Each branch shows its own picker, hides the other two, and seeds the wheel and the
            // lightness slider with the target's current colour. An unknown target opens the
            // picker without seeding it. An unknown section shows no picker, but it is still
            // recorded below.
            menuColorPicker.setVisibility(View.VISIBLE);
            navbarColorPicker.setVisibility(View.GONE);
            generalColorPicker.setVisibility(View.GONE);

            if(selectedTarget.equals("text")) {
                menuColorPickerView.setColor(menuTextColor, true);
                // The slider receives the same colour so that the wheel and the lightness bar
                // start in agreement.
                menuColorSlider.setColor(menuTextColor);
            } else if(selectedTarget.equals("background")) {
                menuColorPickerView.setColor(menuBackgroundColor, true);
                menuColorSlider.setColor(menuBackgroundColor);
            }
        } else if(selectedSection.equals("navbar")) {
            navbarColorPicker.setVisibility(View.VISIBLE);
            generalColorPicker.setVisibility(View.GONE);
            menuColorPicker.setVisibility(View.GONE);

            if(selectedTarget.equals("text")) {
                navbarColorPickerView.setColor(navbarTextColor, true);
                navbarColorSlider.setColor(navbarTextColor);
            } else if(selectedTarget.equals("background")) {
                navbarColorPickerView.setColor(navbarBackgroundColor, true);
                navbarColorSlider.setColor(navbarBackgroundColor);
            }
        } else if(selectedSection.equals("general")) {
            generalColorPicker.setVisibility(View.VISIBLE);
            menuColorPicker.setVisibility(View.GONE);
            navbarColorPicker.setVisibility(View.GONE);

            // The general section has no background target, so "background" here opens the picker
            // without seeding it.
            if(selectedTarget.equals("text")) {
                generalColorPickerView.setColor(generalTextColor, true);
                generalColorSlider.setColor(generalTextColor);
            }
        }

        // Indicate current section and target
        currentSection = selectedSection;
        // Recorded after the picker is shown. applySelectedColor reads these values to decide
        // which field to overwrite.
        currentTarget = selectedTarget;
    }

    // Border for the light colors
    public void addBorderIfLight(GradientDrawable backgroundDrawable, int color) {
        // Zero is skipped because it is the fields' starting value and is fully transparent.
        // Otherwise the red, green and blue channels are summed, and a sum above 690 adds a 1 dp
        // light grey stroke so a near-white fill keeps a visible edge. For example, 235+235+235 =
        // 705 gets the border, while 230+230+230 = 690 does not.
        if(color != 0) {
            int sum = Color.red(color) + Color.green(color) + Color.blue(color);

            if (sum > 690) {
                // Converts 1 dp to pixels using the system density and truncates the result to an
                // int; a density of 2.75, for example, gives 2 px.
                int borderWidth = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
                backgroundDrawable.setStroke(borderWidth, Color.argb(255, 235, 235, 235));
            }
        }
    }

    /**
     * Copies the selected colour from the open section's picker into the field for currentTarget,
     * repaints only that section and marks the screen as having unsaved changes. The picker stays
     * open, so several colours can be set in turn before saving.
     */
    public void applySelectedColor() {
        if(currentSection.equals("menu")) {
            if(currentTarget.equals("text")) {
                menuTextColor = menuColorPickerView.getSelectedColor();
            } else if(currentTarget.equals("background")) {
                menuBackgroundColor = menuColorPickerView.getSelectedColor();
            }

            applyMenuColors();
        } else if(currentSection.equals("navbar")) {
            if(currentTarget.equals("text")) {
                navbarTextColor = navbarColorPickerView.getSelectedColor();
            } else if(currentTarget.equals("background")) {
                navbarBackgroundColor = navbarColorPickerView.getSelectedColor();
            }

            applyNavbarColors();
        } else if(currentSection.equals("general")) {
            if(currentTarget.equals("text")) {
                generalTextColor = generalColorPickerView.getSelectedColor();
            }

            applyGeneralColors();
        }

        // Set even when currentSection matched nothing, in which case the back button still asks
        // before leaving.
        pickerActive = 1;
    }

    /**
     * Called after each snapshot event. The three methods touch separate views, so their order
     * does not matter.
     */
    public void applyAllColors() {
        applyMenuColors();
        applyNavbarColors();
        applyGeneralColors();
    }

    /**
     * The sample text over the background image takes the general colour, and its swatch gets the
     * same rounded fill, with a border when the colour is light.
     */
    public void applyGeneralColors() {
        generalViewTitle.setTextColor(generalTextColor);

        // Round corners for the color buttons
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(generalTextColor);
        // A 15 dp corner radius from the system density; every swatch in this screen uses the same
        // radius.
        drawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderIfLight(drawable, generalTextColor);
        generalTextColorImageButton.setBackgroundDrawable(drawable);
    }

    /**
     * Repaints the menu preview block, its title and icon tint, and both menu swatches. It runs on
     * every snapshot event and after each menu pick.
     */
    public void applyMenuColors() {
        // Background
        GradientDrawable menuViewBackground = new GradientDrawable();
        // The preview block gets a rounded fill in the background colour, with a border when that
        // colour is light.
        menuViewBackground.setColor(menuBackgroundColor);
        menuViewBackground.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderIfLight(menuViewBackground, menuBackgroundColor);
        menuView.setBackground(menuViewBackground);

        // Text
        menuViewTitle.setTextColor(menuTextColor);

        // Icon
        menuViewIcon.getDrawable().setColorFilter(menuTextColor, PorterDuff.Mode.SRC_ATOP);

        // Round corners for the color buttons
        GradientDrawable textDrawable = new GradientDrawable();
        textDrawable.setColor(menuTextColor);
        textDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderIfLight(textDrawable, menuTextColor);
        menuTextColorImageButton.setBackgroundDrawable(textDrawable);

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(menuBackgroundColor);
        backgroundDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderIfLight(backgroundDrawable, menuBackgroundColor);
        menuBackgroundColorImageButton.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Works like applyMenuColors, except that the navbar preview background gets no corner radius;
     * only its two swatches are rounded.
     */
    public void applyNavbarColors() {
        // Background
        GradientDrawable navbarViewBackground = new GradientDrawable();
        navbarViewBackground.setColor(navbarBackgroundColor);
        addBorderIfLight(navbarViewBackground, navbarBackgroundColor);
        navbarView.setBackground(navbarViewBackground);

        // Text
        navbarViewTitle.setTextColor(navbarTextColor);

        // Icon
        navbarViewButton.getDrawable().setColorFilter(navbarTextColor, PorterDuff.Mode.SRC_ATOP);

        // Round corners for the color buttons
        GradientDrawable navbarTextDrawable = new GradientDrawable();
        navbarTextDrawable.setColor(navbarTextColor);
        navbarTextDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderIfLight(navbarTextDrawable, navbarTextColor);
        navbarTextColorImageButton.setBackgroundDrawable(navbarTextDrawable);

        GradientDrawable navbarBackgroundDrawable = new GradientDrawable();
        navbarBackgroundDrawable.setColor(navbarBackgroundColor);
        navbarBackgroundDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderIfLight(navbarBackgroundDrawable, navbarBackgroundColor);
        navbarBackgroundColorImageButton.setBackgroundDrawable(navbarBackgroundDrawable);
    }

    // Converts a color component (0-255) to the 0..1 range
    public double toUnitRange(int color) {
        // Maps a 0..255 channel to 0..1 by dividing by 255.0: 0 returns 0, 51 gives 0.2 and 255
        // gives 1.0.
        if(color == 0) {
            return 0;
        }

        return color / 255.0;
    }

    /**
     * Detaches every snapshot listener before the activity is torn down, so no later event writes
     * colours into views that no longer exist.
     */
    @Override
    protected void onDestroy() {
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }
}
