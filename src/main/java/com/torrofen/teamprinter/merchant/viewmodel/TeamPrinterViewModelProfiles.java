/*
 * Keeps the UI's profile list: the constructor passes an empty ArrayList to profilesLive, creates
 * a ProfileLoader, gives the loader's profiles holder a lambda that forwards each list to
 * profilesLive, then starts a first load. loadProfiles calls load again on demand, and onCleared
 * stops the loader.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.torrofen.printservice.Profile;
import com.torrofen.teamprinter.core.manager.ProfileLoader;

import java.util.ArrayList;
import java.util.List;

public class TeamPrinterViewModelProfiles extends AndroidViewModel {

    private MutableLiveData<List<Profile>> profilesLive = new MutableLiveData<>();

    private ProfileLoader profileLoader;

    public TeamPrinterViewModelProfiles(Application application) {
        super(application);
        profilesLive.b(new ArrayList<Profile>());
        profileLoader = new ProfileLoader();
        profileLoader.getProfiles().a(profiles -> {
            profilesLive.a(profiles);
        });
        loadProfiles();
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        profileLoader.stop();

    }

    public void loadProfiles() {
        profileLoader.load();
    }
}
