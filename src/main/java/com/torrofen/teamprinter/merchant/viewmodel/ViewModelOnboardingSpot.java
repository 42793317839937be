/*
 * Onboarding step for a spot: each editable field (name, description, mail gate, address, draft)
 * has a live holder wired to a handler. The handler updates the field's empty or invalid flag and,
 * after the first run, recomputes visibility by comparing the input with the spot field. The text
 * handlers lock on the view model so their flag and visibility updates do not interleave.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;
import android.arch.lifecycle.MutableLiveData;

import com.torrofen.printhand.PrintHand;
import com.torrofen.teamprinter.core.content.Spot;
import com.torrofen.teamprinter.merchant.repository.SpotRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewModelOnboardingSpot extends ViewModelOnboarding {

    private SpotRepository spotRepository;

    private Spot spot;

    private MutableLiveData<String> nameLive = new MutableLiveData<>();
    private MutableLiveData<String> descriptionLive = new MutableLiveData<>();
    private MutableLiveData<String> mailgateLive = new MutableLiveData<>();
    private MutableLiveData<String> addressLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> draftLive = new MutableLiveData<>();

    private MutableLiveData<Boolean> nameEmptyLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> descriptionEmptyLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> mailgateInvalidLive = new MutableLiveData<>();


    public ViewModelOnboardingSpot(Application application) {
        super(application);

        spotRepository = new SpotRepository(application);

        onboardingRepository = PrintHand.getTeamPrinter().getOnboardingRepository();

        nameLive.b("");
        descriptionLive.b("");
        mailgateLive.b("");
        addressLive.b("");
        draftLive.b(false);
        getCanSave().b(true);

        // Visible is true when canSave differs from canProceed, the same rule as the profile step;
        // e.g. both true gives false.
        getCanProceed().a(canProceed -> {
            getVisible().b(getCanSave().a() != canProceed);
        });

        nameLive.a(name -> validateName(name));
        descriptionLive.a(description -> validateDescription(description));
        mailgateLive.a(mailgate -> validateMailgate(mailgate));
        draftLive.a(draft -> updateDraft(draft));
        addressLive.a(address -> validateAddress(address));

    }

    /**
     * Null or zero-length counts as empty, but whitespace does not. After the first run, spot and
     * its name must be non-null, since getName().equals is called on them.
     */
    private void validateName(String name) {
        synchronized (this) {

            if (name != null && name.length() > 0) {
                nameEmptyLive.b(false);
            } else {
                nameEmptyLive.b(true);
            }

            if (!isFirstRun()) {

                getVisible().b(!spot.getName().equals(name));
            }
        }
    }

    private void validateDescription(String description) {
        synchronized (this) {

            if (description != null) {
                descriptionEmptyLive.b(false);
            } else {
                descriptionEmptyLive.b(true);
            }

            if (!isFirstRun()) {
                getVisible().b(!spot.getDescription().equals(description));
            }

        }

    }

    private void validateMailgate(String mailgate) {
        synchronized (this) {
            // Null skips the pattern and leaves mailgateInvalidLive alone; e.g. "front-desk"
            // passes false, while "a@b" or "front desk" passes true.
            if (mailgate != null) {
                // valid when it has at least one letter or digit and no '@' or whitespace
                Pattern p = Pattern.compile("^(?=.*?[a-zA-Z0-9])(?!.*?[@\\s])");
                Matcher m = p.matcher(mailgate);
                if (m.find()) {
                    mailgateInvalidLive.b(false);
                } else {
                    mailgateInvalidLive.b(true);
                }
            }

            // getMailgateName() never returns null, so this reduces to !(name equals mailgate &&
            // name non-empty && draftLive.a()); e.g. name and mailgate "front" with draft true
            // give false, and draft false always gives true.
            if (!isFirstRun()) {
                // changed unless mailgate name and draft flag both still match the loaded spot
                getVisible().b(!((spot.getMailgateName() != null && spot.getMailgateName().equals(mailgate) || spot.getMailgateName() == null)
                                                    && spot.getMailgateName() != null
                                                    && (spot.getMailgateName() != null && (spot.getMailgateName().length() != 0 || !draftLive.a()) ||  spot.getMailgateName() == null)
                                                    && ((spot.getMailgateName() != null && spot.getMailgateName().length() >= 0) == draftLive.a())));
            }
        }

    }

    private void updateDraft(boolean draft) {

        // The invalid flag follows draft alone: draft true passes false, draft false passes true.
        mailgateInvalidLive.b(!draft);

        if (!isFirstRun()) {
            // As the name is never null and its length is at least zero, this is (name empty &&
            // draft) || !draft; e.g. name "front" with draft true gives false.
            getVisible().b((spot.getMailgateName() != null && spot.getMailgateName().length() == 0 && draft
                            || (spot.getMailgateName() != null && spot.getMailgateName().length() >= 0) != draft));
        }
    }

    /**
     * Address has no empty check; only visibility is recomputed, after the first run.
     */
    private void validateAddress(String address) {
        synchronized (this) {
            if (!isFirstRun()) {
                getVisible().b(!spot.getAddress().equals(address));
            }
        }
    }


}
