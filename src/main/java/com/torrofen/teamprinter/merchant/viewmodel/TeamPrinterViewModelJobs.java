/*
 * Exposes the team printer's jobs to the UI through live holders for pending, printing and
 * completed lists, single-job changes, job updates, a load-start flag and a status. The
 * constructor registers a status callback and observers on the shared JobManager, each handing
 * what changed to its matching holder. loadJobs asks the manager for one category, mapping the
 * caller's state code to a view and type pair and routing the loaded items back by that same code.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.torrofen.printhand.PrintHand;
import com.torrofen.teamprinter.core.callback.JobCallback;
import com.torrofen.teamprinter.core.callback.JobListCallback;
import com.torrofen.teamprinter.core.content.JobCollection;
import com.torrofen.teamprinter.core.content.JobItem;
import com.torrofen.teamprinter.core.content.JobList;
import com.torrofen.teamprinter.core.content.JobUpdate;
import com.torrofen.teamprinter.core.content.PrintJob;
import com.torrofen.teamprinter.core.livedata.LiveEvent;
import com.torrofen.teamprinter.core.manager.JobManager;
import com.torrofen.teamprinter.core.state.OnboardingState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TeamPrinterViewModelJobs extends AndroidViewModel {

    private final LiveEvent<Boolean> jobsStarted = new LiveEvent<>();
    private final LiveEvent<OnboardingState> jobStatusLive = new LiveEvent<>();
    private final LiveEvent<PrintJob> jobListLive = new LiveEvent<>();
    private final LiveEvent<JobUpdate> jobUpdateLive = new LiveEvent<>();

    private MutableLiveData<List<PrintJob>> pendingJobsLive;
    private MutableLiveData<List<PrintJob>> printingJobsLive;
    private MutableLiveData<List<PrintJob>> completedJobsLive;
    private JobManager jobManager;
    private Observer jobObserver;


    public TeamPrinterViewModelJobs(Application application) {
        super(application);

        // The manager comes from PrintHand's team printer rather than being created here, so the
        // callback and observers below sit on that shared instance.
        jobManager = PrintHand.getTeamPrinter().getJobManager();

        // Only the finish event's state reaches jobStatusLive, which loadJobs also feeds; the
        // start event is only printed to standard output.
        jobManager.setStatusCallback(new JobCallback() {
            @Override
            public void onStatusUpdateStart() {
                System.out.println("!!! updateJobStatusRequestCallback start");
            }

            @Override
            public void onStatusUpdateFinish(OnboardingState state) {
                System.out.println("!!! updateJobStatusRequestCallback finish " + state);
                jobStatusLive.a(state);
            }
        });

        // The Observable itself is cast to JobUpdate and arg is ignored, so this observer may only
        // be registered on JobUpdate instances or the cast throws ClassCastException.
        jobObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                jobUpdateLive.a((JobUpdate)o);
            }
        };

        jobManager.addJobUpdateObserver(jobObserver);

        pendingJobsLive = new MutableLiveData<>();
        pendingJobsLive.a(new ArrayList<>());
        printingJobsLive = new MutableLiveData<>();
        printingJobsLive.a(new ArrayList<>());
        completedJobsLive = new MutableLiveData<>();
        completedJobsLive.a(new ArrayList<>());

        // The list observers follow the same pattern, casting the Observable to JobList and
        // handing its getJobs() to the holder for that category; unlike jobObserver they are not
        // kept in a field.
        jobManager.addPendingJobsObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                pendingJobsLive.a(((JobList) o).getJobs());
            }
        });
        jobManager.addPrintingJobsObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                printingJobsLive.a(((JobList) o).getJobs());
            }
        });
        jobManager.addCompletedJobsObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
               completedJobsLive.a(((JobList) o).getJobs());
            }
        });
        jobManager.addJobCollectionObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                jobListLive.b(((JobCollection) o).getJob());
            }
        });
    }

    public MutableLiveData<List<PrintJob>> getPendingJobs() {
        return pendingJobsLive;
    }

    public MutableLiveData<List<PrintJob>> getPrintingJobs() {
        return printingJobsLive;
    }

    public MutableLiveData<List<PrintJob>> getCompletedJobs() {
        return completedJobsLive;
    }

    public MutableLiveData<JobUpdate> getJobUpdate() {
        return jobUpdateLive;
    }

    public MutableLiveData<Boolean> getJobsStarted() {
        return jobsStarted;
    }

    public MutableLiveData<OnboardingState> getJobStatus() {
        return jobStatusLive;
    }

    public MutableLiveData<PrintJob> getJobList() {
        return jobListLive;
    }

    /**
     * State 2 is not in the mapping above, so it loads view 0, type 10 and lands in
     * completedJobsLive like 10; any other unmapped code also loads (0, 10), but onJobsLoaded
     * matches no case and no list receives the result.
     */
    public void loadJobs(int state) {

        // 0 -> (0, 4), 1 -> (0, 1), 10 -> (1, 10), anything else -> (0, 10)
        int view = 0;
        int type = 10;
        switch (state) {
            case 0:
                type = 4;
                break;
            case 1:
                type = 1;
                break;
            case 10:
                view = 1;
                break;
        }

        jobManager.loadJobs(view, type, new JobListCallback() {
                    @Override
                    public void onLoadStart() {
                        jobsStarted.a(true);
                    }

                    @Override
                    public void onLoadState(OnboardingState state) {
                        jobStatusLive.a(state);
                    }

                    @Override
                    public void onJobsLoaded(List<JobItem> jobs) {
                        // state is the int parameter of loadJobs captured by this anonymous class,
                        // not onLoadState's OnboardingState; e.g. state 1 sends the items,
                        // converted by toPrintJobs, to printingJobsLive.
                        switch (state) {
                            case 0:
                                pendingJobsLive.a(jobManager.toPrintJobs(jobs));
                                break;
                            case 1:
                                printingJobsLive.a(jobManager.toPrintJobs(jobs));
                                break;
                            case 10:
                            case 2:
                                completedJobsLive.a(jobManager.toPrintJobs(jobs));
                                break;
                        }
                    }
                });

    }


}
