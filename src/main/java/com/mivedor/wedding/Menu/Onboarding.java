/*
 * Runs a three-step onboarding carousel. onCreate builds one map per step from parallel
 * per-language lists, sets up a horizontal RecyclerView with a slowed smooth scroll and page
 * snapping, and shows step 0. currentStep is shared state changed both by the back and next
 * buttons and by the scroll listener when a swipe settles. showStep fades the step texts out, then
 * fills them for currentStep and fades them back in, while hiding back on the first step, next on
 * the last and revealing the continue button only on the last step. Continue opens the menu and
 * finishes this activity.
 */
package com.mivedor.wedding.Menu;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Onboarding extends AppCompatActivity {
    String TAG = "Onboarding";

    WeddingViewHelper helper = new WeddingViewHelper();

    /**
     * Created once in setupAdapter and never replaced.
     */
    OnboardingAdapter adapter;
    RecyclerView stepList;
    /**
     * Each map holds "image" plus stepXx and descriptionXx keys for the Es, En, Pt, Fr, De and Ru
     * suffixes; showStep reads the step and description keys.
     */
    ArrayList<Map<String, Object>> steps;

    TextView questionText;
    TextView stepText;
    TextView stepTitleText;
    TextView descriptionText;
    PageIndicatorView pageIndicator;

    Button backButton;
    Button nextButton;
    Button continueButton;

    /**
     * Index into steps, kept within 0..steps.size()-1 by the button guards and by the snapped
     * scroll position.
     */
    int currentStep = 0;

    LinearLayoutManager layoutManager;

    /**
     * Needs both stepList and steps assigned, so onCreate calls it after building the list and the
     * layout manager; a repeat call does nothing because adapter is already set, and any exception
     * from setAdapter is printed and swallowed.
     */
    public void setupAdapter() {
        if (adapter == null) {
            adapter = new OnboardingAdapter(Onboarding.this, steps);
            try {
                stepList.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Binds views and listeners, sets the localized labels and fonts, and starts the continue
     * button invisible and disabled so that only showStep on the last step can reveal it.
     */
    public void initViews() {

        questionText = findViewById(R.id.question);

        stepText = findViewById(R.id.step);
        stepTitleText = findViewById(R.id.stepTitle);
        descriptionText = findViewById(R.id.description);


        pageIndicator = findViewById(R.id.pageIndicatorView);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG,"backButton:"+currentStep);

                // The guard keeps currentStep at 0 or above; because currentStep is set before
                // scrolling, the scroll listener later finds the snapped position unchanged and
                // does not call showStep a second time.
                if (currentStep > 0) {
                    currentStep--;
                    stepList.smoothScrollToPosition(currentStep);
                    showStep();
                }
            }
        });

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three steps the upper bound is 2, so next does nothing on the last step.
                if (currentStep < steps.size()-1) {
                    currentStep++;
                    stepList.smoothScrollToPosition(currentStep);
                    showStep();
                }
            }
        });

        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openActivityByName("Menu","Menu", Onboarding.this);
                // Finishing removes onboarding from the back stack, so back from the menu does not
                // return here.
                finish();
            }
        });

        questionText.setText(helper.localize("¿Cómo crear la invitación\npara tu evento?","How to create an invitation\nto your event?","Como criar um convite\ndo seu evento?","Comment créer une invitation\nà son événement ?","Wie erstellt man eine\nEinladung zum Event?","Как создать приглашение\nна свое мероприятие?",getBaseContext()));

        continueButton.setText(helper.localize("CONTINUAR","CONTINUE","CONTINUAR","CONTINUER","FORTFAHREN","ПРОДОЛЖИТЬ",getBaseContext()));
        backButton.setText(helper.localize("ATRÁS","BACK","ATRÁS","RETOUR","ZURÜCK","НАЗАД",getBaseContext()));
        nextButton.setText(helper.localize("SEGUIR","NEXT","SEGUIR","SUIVANT","WEITER","ВПЕРЕД",getBaseContext()));

        helper.applyFont(questionText,"demi",getBaseContext());
        helper.applyFont(stepText,"bold",getBaseContext());
        helper.applyFont(stepTitleText,"regular",getBaseContext());
        helper.applyFont(descriptionText,"demi",getBaseContext());

        helper.applyFont(backButton,"bold",getBaseContext());
        helper.applyFont(nextButton,"bold",getBaseContext());
        helper.applyFont(continueButton,"bold",getBaseContext());

        helper.styleOutlineButton(continueButton,129,174,213);

        continueButton.setAlpha(0f);

        continueButton.setEnabled(false);
    }

    /**
     * Two phases: a 100 ms fade-out shared by the three step texts, then, in its end callback, new
     * text for currentStep and a 200 ms fade-in; button visibility is adjusted in both phases.
     */
    public void showStep() {
        final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(100);
        // setFillAfter keeps the texts transparent after the fade-out until the fade-in animation
        // replaces it.
        fadeOutAnimation.setFillAfter(true);

        stepText.setAnimation(fadeOutAnimation);
        stepTitleText.setAnimation(fadeOutAnimation);
        descriptionText.setAnimation(fadeOutAnimation);

        // Example with three steps: currentStep 2 gives 2 >= 2, so a visible next button fades
        // out.
        if (nextButton.getAlpha()==1f && currentStep >= steps.size()-1) {
            nextButton.animate().alpha(0f).setDuration(100).start();
        }

        // backButton also gets the fill-after fade-out, which keeps it drawn transparent until
        // clearAnimation runs in the fade-in phase.
        if (backButton.getAlpha()==1f && currentStep == 0) {
            backButton.setAnimation(fadeOutAnimation);
            backButton.animate().alpha(0f).setDuration(100).start();
        }

        // Leaving the last step hides continue and disables it so an invisible button cannot be
        // tapped.
        if (continueButton.getAlpha()==1f && currentStep < steps.size()-1) {
            continueButton.animate().alpha(0f).setDuration(100).start();
            continueButton.setEnabled(false);
        }

        stepText.startAnimation(fadeOutAnimation);
        stepTitleText.startAnimation(fadeOutAnimation);
        descriptionText.startAnimation(fadeOutAnimation);

        fadeOutAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Repeats the same checks when the fade-out ends and sets alpha to 0 directly for
                // any button still at full alpha.
                if (nextButton.getAlpha()==1f && currentStep >= steps.size()-1) {
                    nextButton.setAlpha(0f);
                }

                if (backButton.getAlpha()==1f && currentStep == 0) {
                    backButton.setAlpha(0f);
                }

                if (continueButton.getAlpha()==1f && currentStep < steps.size()-1) {
                    continueButton.setAlpha(0f);
                }

                TextView stepTextLocal = stepText;
                // Passes the six language variants of the current step's stepXx keys to
                // helper.localize.
                stepTextLocal.setText(helper.localize(steps.get(currentStep).get("stepEs").toString(),steps.get(currentStep).get("stepEn").toString(),steps.get(currentStep).get("stepPt").toString(),steps.get(currentStep).get("stepFr").toString(),steps.get(currentStep).get("stepDe").toString(),steps.get(currentStep).get("stepRu").toString(),getBaseContext()));

                // The title is numbered from 1, so currentStep 0 becomes "Step 1" in English.
                stepTitleText.setText(helper.localize("Paso "+(currentStep+1),"Step "+(currentStep+1),"Passo "+(currentStep+1),"Étape "+(currentStep+1),"Schritt "+(currentStep+1),"Шаг "+(currentStep+1),getBaseContext()));

                descriptionText.setText(helper.localize(steps.get(currentStep).get("descriptionEs").toString(),steps.get(currentStep).get("descriptionEn").toString(),steps.get(currentStep).get("descriptionPt").toString(),steps.get(currentStep).get("descriptionFr").toString(),steps.get(currentStep).get("descriptionDe").toString(),steps.get(currentStep).get("descriptionRu").toString(),getBaseContext()));

                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
                fadeInAnimation.setDuration(200);
                fadeInAnimation.setFillAfter(true);

                stepText.setAnimation(fadeInAnimation);
                stepTitleText.setAnimation(fadeInAnimation);
                descriptionText.setAnimation(fadeInAnimation);

                // clearAnimation drops the fill-after fade-out attached when the back button was
                // hidden; without it the button would stay drawn transparent even after its alpha
                // returns to 1.
                if (currentStep > 0 && backButton.getAlpha()==0f) {
                    backButton.clearAnimation();
                    backButton.animate().alpha(1f).setDuration(200).start();
                }

                // On the last step continue fades in and becomes enabled; on any other step next
                // is restored if it was hidden.
                if (currentStep >= steps.size()-1) {
                    continueButton.animate().alpha(1f).setDuration(200).start();
                    continueButton.setEnabled(true);
                } else  if (nextButton.getAlpha()==0f) {
                    nextButton.animate().alpha(1f).setDuration(200).start();
                }

                stepText.startAnimation(fadeInAnimation);
                stepTitleText.startAnimation(fadeInAnimation);
                // The description uses a 400 ms property animation to alpha 1 instead of the
                // shared fade-in animation.
                descriptionText.animate().alpha(1f).setDuration(400).start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding);

        initViews();

        // Parallel lists read by index i; each has three entries, matching the loop bound of 3.
        List<String> imagesList = Arrays.asList("step1", "step2", "step3");
        List<String> stepsEsList = Arrays.asList("ELIGE", "COMPLETA", "INVITA");
        List<String> stepsEnList = Arrays.asList("CHOOSE","FILL OUT","INVITE");
        List<String> stepsPtList = Arrays.asList("ESCOLHER","PREENCHER","CONVIDAR");
        List<String> stepsFrList = Arrays.asList("CHOISISSEZ","REMPLISSEZ","INVITEZ");
        List<String> stepsDeList = Arrays.asList("AUSWÄHLEN","AUSFÜLLEN","EINLADEN");
        List<String> stepsRuList = Arrays.asList("ВЫБЕРИТЕ","ЗАПОЛНИТЕ","ПРИГЛАСИТЕ");

        List<String> descriptionEsList = Arrays.asList("Elige las secciones para tu evento","Completa las secciones con la información sobre tu evento","Envía las invitaciones para que tu gente pueda instalar la app y entrar en el perfil del evento");
        List<String> descriptionEnList = Arrays.asList("Choose sections for your event","Fill out sections with information about your event, upload photos and customize the design","Send guests invitations to install the app and enter your event profile");
        List<String> descriptionPtList = Arrays.asList("Escolha as seções para o seu evento","Preencha as seções com as informações sobre o seu evento, carregue as fotos no aplicativo e personalize o design","Envie convites aos convidados para instalar o aplicativo e para entrar no perfil de seu evento");
        List<String> descriptionFrList = Arrays.asList("Choisissez les sections pour votre événement","Remplissez les sections avec l'information sur votre événement, téléchargez les photos et personnalisez votre profil","Envoyez les invitations pour que les invités installent l'application et accèdent au profil de votre événement");
        List<String> descriptionDeList = Arrays.asList("Wähle Abschnitte für deinen Event aus","Fülle Abschnitte mit Informationen über deinen Event aus, lade ein Foto hoch und stell das Design ein","Sende den Gästen eine Einladung zur App-Installation und zum Einloggen in dein Event-Profil");
        List<String> descriptionRuList = Arrays.asList("Выберите разделы для своего мероприятия","Заполните разделы информацией о своем мероприятии, загрузите фото и настройте дизайн","Разошлите гостям приглашения для установки приложения и входа в профиль вашего мероприятия");

        steps = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < 3; i++) {
            Map<String, Object> object = new HashMap<>();

            object.put("image", imagesList.get(i));
            object.put("stepEs", stepsEsList.get(i));
            object.put("stepEn", stepsEnList.get(i));
            object.put("stepPt", stepsPtList.get(i));
            object.put("stepFr", stepsFrList.get(i));
            object.put("stepDe", stepsDeList.get(i));
            object.put("stepRu", stepsRuList.get(i));
            object.put("descriptionEs", descriptionEsList.get(i));
            object.put("descriptionEn", descriptionEnList.get(i));
            object.put("descriptionPt", descriptionPtList.get(i));
            object.put("descriptionFr", descriptionFrList.get(i));
            object.put("descriptionDe", descriptionDeList.get(i));
            object.put("descriptionRu", descriptionRuList.get(i));
            steps.add(object);
        }

        // Horizontal list with a slower smooth scroll between steps
        layoutManager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(stepList.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 90f/displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        // Assigned after initViews; the button listeners only read it when clicked, by which time
        // it is set.
        stepList = (RecyclerView) findViewById(R.id.listView);
        stepList.setHasFixedSize(true);
        stepList.setVerticalScrollBarEnabled(false);
        stepList.setLayoutManager(layoutManager);

        setupAdapter();

        // Runs the step-0 display: the back button starts at full alpha and currentStep is 0, so
        // it fades out, while continue stays hidden because its alpha is already 0.
        showStep();

        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        // Makes swipes settle on a single page, so the idle position below is always one whole
        // step.
        snapHelper.attachToRecyclerView(stepList);

        stepList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // When scrolling stops, currentStep is taken from the snapped view and the page
                // indicator follows it; showStep runs only if the position changed, so
                // button-driven scrolls, which already set currentStep, do not redraw twice.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    if (centerView != null) {

                        int pos = currentStep;

                        currentStep = layoutManager.getPosition(centerView);

                        pageIndicator.setSelected(currentStep);

                        AppLog.debug(TAG,"stepNumber:"+currentStep);

                        if (pos != currentStep) {
                            showStep();
                        }
                    }
                }
            }
        });

        helper.setFullscreenSystemUi(getWindow());
    }
}
