/*
 * Lets the user rearrange, rename, hide and restore the sections of an event's main menu, and
 * choose where that menu sits, backed by the Firestore document events/event<number>/design/menu.
 * In onCreate a snapshot listener reads the stored sections array. It splits the array into two
 * columns and a hidden list by each entry's number field, interleaves the columns into sections,
 * and hands the result to MenuAdapter2, which a two-span grid displays. Drags, hides and adds
 * change sections and hiddenSections only in memory and set sectionsChanged. The save button
 * renumbers both lists and writes them back, while the position button writes a separate field at
 * once. The handlers that call menuAdapter rely on the first snapshot having created it, and
 * onDestroy must remove the listener.
 */
package com.mivedor.wedding.Menu;

import ui.dialog.actionsheet.view.widget.list.ActionSheet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuEdit extends AppCompatActivity {

    String logTag = "MenuEdit";

    /**
     * Read from the profile preferences in onCreate and appended to "event" to form the event
     * document id used by every read and write in this activity.
     */
    String eventNumber;
    SharedPreferences preferences;

    FirebaseFirestore firestore;
    /**
     * Registration of the live menu listener, kept so that onDestroy can detach it.
     */
    ListenerRegistration menuListener;

    WeddingViewHelper uiHelper = new WeddingViewHelper();

    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    LinearLayout headerLayout;
    TextView headerTitle;
    /**
     * Shows the position sheet; positionProgress stands in for it while the position write is
     * pending.
     */
    Button positionButton;
    ProgressBar positionProgress;
    Button saveButton;
    ProgressBar saveProgress;

    TextView footerText;
    Button addButton;
    Button purchaseButton;

    /**
     * Two spans per row, so ordinary sections sit side by side in two columns; the span lookup set
     * in onCreate lets view type 2 fill a whole row.
     */
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

    /**
     * Visible sections in display order, where even indices form the first column and odd indices
     * the second, both as the listener builds them and as the save handler numbers them.
     */
    List<Map<String, Object>> sections;
    /**
     * Sections removed from the menu; they are stored with number 200 and offered again by the add
     * button.
     */
    List<Map<String, Object>> hiddenSections;

    /**
     * Unsaved-edit flag: drag, hide and add set it to 1, a fresh snapshot or a successful save
     * sets it back to 0, and the back button reads it to choose between the exit dialog and
     * finishing.
     */
    int sectionsChanged = 0;  // 1 - sections changed

    /**
     * Stores a custom title on the section at position, kept only in memory until the save button
     * writes the list. A negative position is ignored. A title equal to the section's titleEs,
     * titleEn or titlePt value is also ignored, so typing a stock title back leaves any earlier
     * custom title in place.
     */
    public void renameSection(String newTitle, int position) {
        if (position >= 0) {
            if (!newTitle.equals(sections.get(position).get("titleEs").toString())
                &&
                !newTitle.equals(sections.get(position).get("titleEn").toString())
                &&
                !newTitle.equals(sections.get(position).get("titlePt").toString())
            ) {
                sections.get(position).put("title", newTitle);
            }
        }

    }

    /**
     * Moves the section at position to the end of hiddenSections, gives the shortened list to the
     * adapter and marks the menu as changed. The same map moves, so a later add restores it with
     * any custom title it had.
     */
    public void hideSection(int position) {
        hiddenSections.add(sections.get(position));
        sections.remove(position);
        menuAdapter.setSections(sections);
        sectionsChanged = 1;
    }

    /**
     * Writes the given value to the menu document's position field right away, apart from the
     * sections save. The button shows a loading state until Firestore reports back, and both the
     * success and the failure path restore it.
     */
    public void saveMenuPosition(String position) {
        uiHelper.showLoadingButton(positionButton, positionProgress, 76, 218, 100);

        // update, unlike set, fails when the target document does not exist, which ends in the
        // failure listener with an error toast and a log entry.
        firestore.collection("events").document("event" + eventNumber)
                .collection("design").document("menu").update("position", position)
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        uiHelper.resetLoadingButton(positionButton, positionProgress, 76, 218, 100);

                        uiHelper.showSuccessToast(
                                "Has actualizado el menú principal",
                                "You have updated the main menu",
                                "Você atualizou o menu principal",
                                "Vous avez actualisé le menu principal",
                                "Du hast das Hauptmenü aktualisiert",
                                "Вы обновили меню",
                                getBaseContext()
                        );
                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        uiHelper.resetLoadingButton(positionButton, positionProgress, 76, 218, 100);

                        uiHelper.showErrorToast(
                                "Error al actualizar el menú principal",
                                "Main menu updating error",
                                "Erro ao atualizar o menu principal",
                                "Erreur d'actualisation du menu",
                                "Bei der Aktualisierung des Menüs ist ein Fehler aufgetreten",
                                "Ошибка при обновлении меню",
                                getBaseContext()
                        );

                        AppLog.e(logTag, "Error updating document", e);
                    }
                });
    }

    /**
     * Created by the first snapshot that finds the menu document and reused afterwards; null until
     * then.
     */
    MenuAdapter2 menuAdapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_edit);

        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = MenuEdit.this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        // Start empty so the add button works before any snapshot arrives: with no hidden sections
        // it only shows the alert toast.
        sections = new ArrayList<Map<String, Object>>();
        hiddenSections = new ArrayList<Map<String, Object>>();

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);

        // Items of view type 2 span both columns and every other type takes one. The lookup reads
        // menuAdapter, which the listener creates just before attaching it, so it is only asked
        // once the adapter exists.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(menuAdapter.getItemViewType(position)) {
                    case 2:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // The swipe directions given here are replaced by getMovementFlags below, which allows
        // dragging in all four directions and no swiping, so onSwiped never has work to do.
        ItemTouchHelper.SimpleCallback ith = new ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN
        ) {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeMovementFlags(
                        ItemTouchHelper.UP |
                                ItemTouchHelper.DOWN |
                                ItemTouchHelper.LEFT |
                                ItemTouchHelper.RIGHT,
                        0
                );
            }

            // Returning true tells ItemTouchHelper the move was applied, so it keeps calling
            // onMove as the drag passes further items.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // move the dragged section to the target position in the list and the adapter
                sections.add(
                        target.getAdapterPosition(),
                        sections.remove(viewHolder.getAdapterPosition())
                );

                menuAdapter.notifyItemMoved(
                        viewHolder.getAdapterPosition(),
                        target.getAdapterPosition()
                );

                // When the dragged item lands last in a list of odd length, and every item takes
                // one span, it sits alone on the final grid row; this case triggers a full rebind
                // of every item rather than only the single move notification.
                if (viewHolder.getAdapterPosition() == sections.size() - 1 && sections.size() % 2 != 0) {
                    menuAdapter.notifyDataSetChanged();
                }

                sectionsChanged = 1;

                return true;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }

            // A long press on an item starts the drag, with no separate drag handle needed.
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

        };

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(ith);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Every snapshot of the menu document, including the one that follows this screen's own
        // save, rebuilds both lists from scratch. Any unsaved in-memory edits are replaced by the
        // stored state.
        menuListener = firestore.collection("events").document("event" + eventNumber)
                .collection("design").document("menu")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        // On a listener error the exception is logged and the lists stay as they
                        // were.
                        if (e != null || snapshot == null) {
                            AppLog.e(logTag, "Listen failed.", e);
                            return;
                        }
                        // A missing document changes nothing, so the adapter stays null and the
                        // list stays empty.
                        if (snapshot.exists()) {
                            sections = new ArrayList<Map<String, Object>>();
                            List<Object> mainSection = new ArrayList<Object>();
                            List<Object> scndSection = new ArrayList<Object>();
                            hiddenSections = new ArrayList<Map<String, Object>>();

                            int i = 0;

                            // The sections field is cast to a list of maps, and each map needs a
                            // number value whose text parses as an int.
                            List<Map<String, Object>> unshuffledSections =(List<Map<String, Object>>) snapshot.get("sections");

                            // numbers up to 100 are the first column, 101-199 the second one, 200 and above are hidden
                            for (i = 0; i < unshuffledSections.size(); i++) {
                                // For example, numbers 1, 3, 102, 5, 104 and 200 give a first
                                // column of 1, 3 and 5, a second column of 102 and 104, and one
                                // hidden entry.
                                if (Integer.parseInt(unshuffledSections.get(i).get("number").toString()) > 100) {
                                    if (Integer.parseInt(unshuffledSections.get(i).get("number").toString()) < 200) {
                                        scndSection.add(unshuffledSections.get(i));
                                    } else {
                                        hiddenSections.add(unshuffledSections.get(i));
                                    }
                                } else {
                                    mainSection.add(unshuffledSections.get(i));
                                }
                            }

                            // Interleaves the columns, so the example above gives sections in the
                            // order 1, 102, 3, 104, 5. The loop runs over first-column entries, so
                            // a second-column entry is taken only when a first-column entry exists
                            // at the same index.
                            for (i = 0; i < mainSection.size(); i++) {
                                sections.add((Map<String, Object>) mainSection.get(i));
                                if (scndSection.size() >= i + 1)
                                    sections.add((Map<String, Object>) scndSection.get(i));
                            }

                            AppLog.debug(logTag, "menu: " + sections.size() + " :" + sections);

                            // The first snapshot creates and attaches the adapter; later snapshots
                            // only hand it the new list.
                            if (menuAdapter == null) {
                                menuAdapter = new MenuAdapter2(MenuEdit.this, sections);
                                // Any exception thrown while attaching the adapter is printed and
                                // the listener carries on.
                                try {
                                    recyclerView.setAdapter(menuAdapter);
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            } else {
                                menuAdapter.setSections(sections);
                            }

                            // The lists now match the stored document, so no edit is pending.
                            sectionsChanged = 0;
                        }
                    }
                });

        // Applies the helper's full-screen system UI settings to this window after the content is
        // set up.
        uiHelper.setFullscreenSystemUi(getWindow());
    }

    /**
     * Detaches the snapshot listener so no callbacks reach the activity after it is destroyed.
     * Nulling the field makes a second call skip the removal.
     */
    @Override
    protected void onDestroy() {
        if (menuListener != null) {
            menuListener.remove();
            menuListener = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the views of menu_edit, applies fonts and button styles, sets the localized texts and
     * wires the button handlers. It must run after setContentView, and its handlers use fields
     * such as firestore and eventNumber that onCreate fills afterwards.
     */
    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        headerLayout = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);
        positionButton = findViewById(R.id.positionButton);
        positionProgress = findViewById(R.id.positionPB);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        footerText = findViewById(R.id.footerTextView);
        addButton = findViewById(R.id.addButton);
        purchaseButton = findViewById(R.id.purchaseButton);

        // The font is given by style name, regular or bold, through the helper.
        uiHelper.applyFont(headerTitle, "regular", getBaseContext());
        uiHelper.applyFont(positionButton, "bold", getBaseContext());
        uiHelper.applyFont(saveButton, "bold", getBaseContext());
        uiHelper.applyFont(footerText, "regular", getBaseContext());
        uiHelper.applyFont(addButton, "bold", getBaseContext());
        uiHelper.applyFont(purchaseButton, "bold", getBaseContext());

        // Every button here gets the same outline style with the same three colour components,
        // which the loading calls also repeat.
        uiHelper.styleOutlineButton(positionButton, 76, 218, 100);
        uiHelper.styleOutlineButton(saveButton, 76, 218, 100);
        uiHelper.styleOutlineButton(addButton, 76, 218, 100);
        uiHelper.styleOutlineButton(purchaseButton, 76, 218, 100);

        // Leaving with unsaved edits goes through the exit dialog instead of finishing at once.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sectionsChanged == 1) {
                    uiHelper.showExitDialog(MenuEdit.this);
                }
                else {
                    finish();
                }
            }
        });
        uiHelper.styleNavigationBar(
                navigationLayout,
                navigationTitle,
                backButton,
                null,
                null,
                "Edit",
                getBaseContext()
        );
        // Each localize call passes Spanish, English, Portuguese, French, German and Russian texts
        // in that order and gets one string back; the title is then upper-cased.
        navigationTitle.setText(uiHelper.localize(
                "Ajustes de menú",
                "Menu settings",
                "Configurações do menu",
                "Paramètres du menu",
                "Menüeinstellungen",
                "Настройки меню",
                getBaseContext()
        ).toUpperCase());

        headerTitle.setText(uiHelper.localize(
                "Puedes cambiar la posición de secciones en el menú: mantén pulsado el ícono y desliza la sección a otro sitio. Además puedes cambiar el título de las secciones. Todas las secciones ocultas estarán disponibles en el botón Añadir.",
                "You can rearrange sections in the menu by long-clicking on the icon and moving the section to a new position. Furthermore, you can rename sections. All removed sections will be available to you by the Add button.",
                "Você pode alterar a localização das seções no menu clicando no ícone e movendo a seção para uma nova posição. Você também pode renomear as seções. Todas as seções excluidas estarão disponíveis para você no botão Adicionar.",
                "Vous pouvez déplacer les sections dans le menu en appuyant continument sur l'icône et en déplaçant la section. Vous pouvez aussi changer le nom de la section. Toutes les sections cachées seront disponibles par le bouton Ajouter.",
                "Du kannst die Anordnung der Abschnitte im Menü verschieben, indem du auf das Icon lange tippst und es an eine neue Stelle ziehst. Außerdem kannst du die Abschnitte umbenennen. Alle entfernten Abschnitte stehen dir über den Button Einfügen zur Verfügung.",
                "Вы можете поменять расположение разделов в меню, длительно нажав на иконку и перенеся раздел на новую позицию. Также вы можете переименовать разделы. Все убранные разделы будут доступны по кнопке Добавить.",
                getBaseContext()
        ));

        positionButton.setText(uiHelper.localize(
                "UBICACIÓN",
                "POSITION",
                "POSIÇÃO",
                "POSITION",
                "POSITION",
                "ПОЛОЖЕНИЕ",
                getBaseContext()
        ));

        saveButton.setText(uiHelper.localize(
                "GUARDAR",
                "SAVE",
                "SALVAR",
                "SAUVEGARDER",
                "SPEICHERN",
                "СОХРАНИТЬ",
                getBaseContext()
        ));

        footerText.setText(uiHelper.localize(
                "Puedes reutilizar las secciones ocultas o comprar otras nuevas",
                "You can return removed sections or purchase new ones",
                "Você pode colocar as seções excluidas de volta ou comprar as novas",
                "Vous pouvez afficher les sections cachées ou acheter de nouvelles sections",
                "Du kannst entfernte Abschnitte wiederherstellen oder neue kaufen",
                "Вы можете вернуть убранные разделы или купить новые",
                getBaseContext()
        ));

        addButton.setText(uiHelper.localize(
                "AÑADIR",
                "ADD",
                "ADICIONAR",
                "AJOUTER",
                "EINFÜGEN",
                "ДОБАВИТЬ",
                getBaseContext()
        ));

        purchaseButton.setText(uiHelper.localize(
                "COMPRAR",
                "PURCHASE",
                "COMPRAR",
                "ACHETER",
                "KAUFEN",
                "КУПИТЬ",
                getBaseContext()
        ));

        // Opens a sheet with three positions whose order matches the stored values handled in
        // onItemClick.
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<>();
                items.add(uiHelper.localize(
                        "Normal",
                        "Standard",
                        "Normal",
                        "Par défaut",
                        "Normal",
                        "Стандарт",
                        getBaseContext()
                ));
                items.add(uiHelper.localize(
                        "Bajo",
                        "Low",
                        "Baixo",
                        "Bas",
                        "Niedrig",
                        "Низко",
                        getBaseContext()
                ));
                items.add(uiHelper.localize(
                        "Muy bajo",
                        "Very low",
                        "Muito baixo",
                        "Très bas",
                        "Sehr niedrig",
                        "Очень низко",
                        getBaseContext()
                ));

                ActionSheet
                        builder = new ActionSheet(MenuEdit.this, items);
                builder.setTitle(uiHelper.localize(
                        "Ubicación del menú\n\nPuedes cambiar la posición del menú principal en la pantalla de inicio",
                        "Menu position\n\nYou can change the initial position of the main menu relative to the main image",
                        "Posição do menu\n\nVocê pode alterar a posição inicial do menu principal em relação à imagem principal",
                        "Position du menu\n\nVous pouvez changer la position initiale du menu principal par rapport à l'image principale",
                        "Position des Menüs\n\nHier kannst du die ursprüngliche Position des Hauptmenüs zum Haupthintergrundbild ändern",
                        "Положение меню\n\nВы можете поменять изначальное положение главного меню относительно главного изображения",
                        getBaseContext()
                ))
                        .setCancelText(uiHelper.localize(
                                "Cancelar",
                                "Cancel",
                                "Cancelar",
                                "Annuler",
                                "Abbrechen",
                                "Отменить",
                                getBaseContext()))
                        .setTitleColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa))
                        .setCancelColor(Color.argb(0xff, 0x15, 0x7d, 0xf9))
                        .setItemColor(Color.argb(0xff, 0x15, 0x7d, 0xf9))
                        .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                            @Override
                            public void onItemClick(String text, int position) {
                                // Sheet index 0 stores standard, 1 stores low and 2 stores
                                // verylow; any other index writes nothing.
                                if (position == 0)
                                    saveMenuPosition("standard");
                                else if (position == 1)
                                    saveMenuPosition("low");
                                else if (position == 2)
                                    saveMenuPosition("verylow");
                            }
                        });
            }
        });

        // Rebuilds the stored sections array from the in-memory lists and writes it over the field
        // in one update.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHelper.showLoadingButton(saveButton, saveProgress, 76, 218, 100);

                List<Map<String, Object>> finalSectionList = new ArrayList<Map<String, Object>>();
                Map<String, Object> section;

                // first column gets numbers from 1, second column from 101, hidden sections 200
                for (int i = 0; i < sections.size(); i++) {
                    section = sections.get(i);

                    // Odd indices are the second column. With five visible sections, indices 0, 2
                    // and 4 get 1, 3 and 5, and indices 1 and 3 get 102 and 104, which the
                    // listener reads back into the same order. The maps are changed in place, so
                    // sections carries the new numbers too.
                    if (i % 2 != 0)
                        section.put("number", 101 + i);
                    else
                        section.put("number", 1 + i);
                    finalSectionList.add(section);
                }

                // Every hidden section is written with 200, so on reload the hidden ones keep
                // their order in this list.
                for (int i = 0; i < hiddenSections.size(); i++) {
                    section = hiddenSections.get(i);
                    section.put("number", 200);
                    finalSectionList.add(section);
                }

                // Adds one to the appAction counter before the write is attempted, so failed saves
                // are counted too.
                uiHelper.saveIntPreference(
                        "appAction",
                        uiHelper.getIntPreference("appAction", getBaseContext()) + 1,
                        getBaseContext()
                );

                // update replaces the whole sections array with finalSectionList, and the snapshot
                // that follows rebuilds both lists from it.
                firestore.collection("events").document("event" + eventNumber)
                        .collection("design").document("menu").update("sections", finalSectionList)
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                uiHelper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);

                                uiHelper.showSuccessToast(
                                        "Has actualizado el menú principal",
                                        "You have updated the main menu",
                                        "Você atualizou o menu principal",
                                        "Vous avez actualisé le menu principal",
                                        "Du hast das Hauptmenü aktualisiert",
                                        "Вы обновили меню",
                                        getBaseContext()
                                );

                                // Clearing the flag lets the back button finish without the exit
                                // dialog.
                                sectionsChanged = 0;
                            }
                        })
                        .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                uiHelper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);

                                uiHelper.showErrorToast(
                                        "Error al actualizar el menú principal",
                                        "Main menu updating error",
                                        "Erro ao atualizar o menu principal",
                                        "Erreur d'actualisation du menu",
                                        "Bei der Aktualisierung des Menüs ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении меню",
                                        getBaseContext()
                                );

                                AppLog.e(logTag, "Error updating document", e);
                            }
                        });
            }
        });

        // When hidden sections exist, lists their titles and moves the chosen one to the end of
        // the visible menu; when none exist, shows an alert that points to buying new ones.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hiddenSections.size() > 0) {
                    ArrayList<String> items = new ArrayList<>();
                    // items is built in hiddenSections order, so the position the sheet returns
                    // indexes hiddenSections directly; each hidden map needs all six title keys.
                    for (int i = 0; i < hiddenSections.size(); i++) {
                        items.add(uiHelper.localize(
                                hiddenSections.get(i).get("titleEs").toString(),
                                hiddenSections.get(i).get("titleEn").toString(),
                                hiddenSections.get(i).get("titlePt").toString(),
                                hiddenSections.get(i).get("titleFr").toString(),
                                hiddenSections.get(i).get("titleDe").toString(),
                                hiddenSections.get(i).get("titleRu").toString(),
                                getBaseContext()
                        ));
                    }

                    ActionSheet
                            builder = new ActionSheet(MenuEdit.this, items);
                    builder.setTitle(uiHelper.localize(
                            "Añadir\n\nElige la sección que deseas añadir al menú principal",
                            "Add\n\nSelect the section you want to add to the main menu",
                            "Adicionar\n\nSelecione a seção que você deseja adicionar ao menu principal",
                            "Ajouter\n\nChoisissez la section à ajouter dans le menu principal",
                            "Einfügen\n\nWähle den Abschnitt aus, den du zum Menü hinzufügen möchtest",
                            "Добавить\n\nВыберите раздел, который хотите добавить в главное меню",
                            getBaseContext()
                    ))
                    .setCancelText(uiHelper.localize(
                            "Cancelar",
                            "Cancel",
                            "Cancelar",
                            "Annuler",
                            "Abbrechen",
                            "Отменить",
                            getBaseContext()))
                    .setTitleColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa))
                    .setCancelColor(Color.argb(0xff, 0x15, 0x7d, 0xf9))
                    .setItemColor(Color.argb(0xff, 0x15, 0x7d, 0xf9))
                    .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                        @Override
                        public void onItemClick(String text, int position) {
                            // The restored section is appended after the last visible one, then
                            // the adapter is refreshed with the longer list and the menu is marked
                            // as changed.
                            sections.add(hiddenSections.get(position));
                            hiddenSections.remove(position);
                            menuAdapter.refresh(sections);
                            sectionsChanged = 1;
                        }
                    });
                }
                else
                    uiHelper.showAlertToast(
                            "Has añadido todas tus secciones. Puedes comprar nuevas.",
                            "You have already added all your sections. You can purchase new sections.",
                            "Você já adicionou todas as suas seções. Você pode comprar as novas.",
                            "Vous avez déjà ajouté toutes les sections disponibles. Vous pouvez acheter de nouvelles sections.",
                            "Du hast schon all deine Anschnitte hinzugefügt. Du kannst gerne neue kaufen.",
                            "Вы уже добавили все ваши разделы. Вы можете купить новые.",
                            getBaseContext()
                    );
            }
        });

        // Hands off to the activity the helper resolves from the names Purchase and
        // PurchaseSection.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHelper.openActivityByName("Purchase", "PurchaseSection", MenuEdit.this);
            }
        });
    }
}
