/*
 * Base class for onboarding screens, holding the onboarding repository and the live flags and step
 * values those screens share. Several fields are package-visible so subclasses in this package use
 * them directly, while the can-proceed, can-save and visible holders are reached through getters.
 * The base constructor's calls on currentStep, visibleLive, canSaveLive and busyLive run before
 * any subclass constructor body.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.torrofen.teamprinter.core.state.OnboardingState;
import com.torrofen.teamprinter.merchant.repository.OnboardingRepository;

public abstract class ViewModelOnboarding extends AndroidViewModel {

    /**
     * ViewModelOnboardingSpot assigns this from the team printer; ViewModelOnboardingProfile
     * leaves it null.
     */
    OnboardingRepository onboardingRepository;

    MutableLiveData<Boolean> nameValid = new MutableLiveData<>();
    MutableLiveData<OnboardingState> onboardingState = new MutableLiveData<>();

    MutableLiveData<Boolean> saveEnabled = new MutableLiveData<>();
    MutableLiveData<Boolean> continueEnabled = new MutableLiveData<>();


    private MutableLiveData<Integer> stepLive = new MutableLiveData<>();
    protected MutableLiveData<Integer> currentStep = new MutableLiveData<>();

    private MutableLiveData<Object> errorLive = new MutableLiveData<>();

    private MutableLiveData<Boolean> canProceedLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> canSaveLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> busyLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> visibleLive = new MutableLiveData<>();

    private boolean firstRun = true;


    ViewModelOnboarding(Application application) {
        super(application);

        currentStep.b(0);
        visibleLive.b(false);
        canSaveLive.b(true);
        busyLive.b(false);
    }


    public MutableLiveData<Boolean> getCanProceed() {
        return canProceedLive;
    }

    public MutableLiveData<Boolean> getCanSave() {
        return canSaveLive;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public MutableLiveData<Boolean> getVisible() {
        return visibleLive;
    }

}
