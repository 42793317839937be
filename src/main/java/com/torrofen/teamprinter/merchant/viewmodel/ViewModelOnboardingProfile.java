/*
 * Onboarding step for a profile: it keeps name, index, description and currency fields. On
 * construction it gives the canProceed holder a lambda that makes the visible value true when
 * canSave differs from the received canProceed; e.g. canSave true and canProceed false give true.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;
import android.arch.lifecycle.MutableLiveData;

import java.text.NumberFormat;

public class ViewModelOnboardingProfile extends ViewModelOnboarding {

    private String profileName = "";
    private int profileIndex = 1;
    private String profileDescription = "";
    private String profileCurrency = "";
    private MutableLiveData<String> profileNameLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> priceValidLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> descriptionValidLive = new MutableLiveData<>();

    private String currencyFormat = NumberFormat.getCurrencyInstance() + "";


    public ViewModelOnboardingProfile(Application application) {
        super(application);

        getCanSave().b(true);

        getCanProceed().a(canProceed -> {
            getVisible().b(getCanSave().a() != canProceed);
        });


    }

}
