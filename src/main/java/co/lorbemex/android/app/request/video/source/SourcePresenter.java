/*
 * Coordinates choosing a video for upload: start asks for permissions, and a chosen file path goes
 * to selectVideo, which has the upload repository build a thumbnail and then opens the preview,
 * while any failure shows an error and cancels. Cancelling clears the ongoing smart action,
 * removes Pending media and closes the view. requestMediaFile separately runs the injected request
 * through the use-case handler and passes the returned language to the view.
 */
package co.lorbemex.android.app.request.video.source;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Media.MediaStatus;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

final class SourcePresenter implements SourceContract.Presenter {

    /**
     * Package-visible so the fragment's buttons call pickVideo and recordVideo through it.
     */
    final SourceContract.View2 view;
    private final LanguageRequest selectionRequest;
    private final UseCaseHandler useCase;
    private final LocalRepository repository;

    private final UploadRepository uploadRepository;

    SourcePresenter(LocalRepository repository,
                    SourceContract.View2 view,
                    UseCaseHandler useCase,
                    LanguageRequest selectionRequest) {
        this.repository = repository;
        this.view = Preconditions.requireNonNullValue(view);

        this.uploadRepository = UjetInternal.getCurrentUploadRepository();
        this.useCase = useCase;
        this.selectionRequest = selectionRequest;
    }

    @Override
    public void start() {
        // With no upload repository the flow shows the error and closes at once instead of asking
        // for permissions.
        if (uploadRepository == null) {
            handleFailure();
            return;
        }

        view.requestRecordPermissions();
    }

    public void selectVideo(final String videoFilename) {
        uploadRepository.createVideoThumbnail(
                videoFilename,
                new TaskCallback() {
                    @Override
                    public void onTaskSuccess(Object localId) {
                        Logger.info("Selected the video with local id is %d", localId);
                        view.openPreview();
                    }

                    @Override
                    public void onTaskFailure() {
                        Logger.warn("Failed to select the video");
                        handleFailure();
                    }
                });
    }

    void handleFailure() {
        view.showSelectError();
        cancelSelection();
    }

    public void cancelSelection() {
        // Removes media in Pending status, not Selected ones.
        repository.clearOngoingSmartAction();

        if (uploadRepository != null) {
            uploadRepository.removeWithStatus(MediaStatus.Pending);
        }

        view.dismissView();
    }

    public void requestMediaFile() {
        useCase.execute(selectionRequest,
                new LanguageRequest.LanguageParams(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onError() {
                        // no-op
                    }

                    @Override
                    public void onSuccess(Object response) {
                        LanguageRequest.LanguageResult result = (LanguageRequest.LanguageResult) response;
                        // The result arrives later, so the language is passed on only if the
                        // fragment is still attached.
                        if (view.onScheduleFinished()) {
                            view.showMessage(result.language);
                        }
                    }
                });
    }
}
