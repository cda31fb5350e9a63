/*
 * STATUS_UPDATE message bound for the experiment controller that carries an application state; the
 * one-argument constructor stores whatever App.getState() returns when the message is built.
 */
package rennevik.experiment_communication;

import rennevik.app.App;
import rennevik.app.AppState;
import rennevik.config.IHardware;

public class StatusUpdate extends ExperimentCommunicationProtocol {

    private static final long serialVersionUID = 9139097189417493763L;

    private final AppState state;

    public StatusUpdate(IHardware this_server) {
        this (App.getState(), this_server);
    }

    public StatusUpdate(AppState state, IHardware this_server) {
        super(MessageType.STATUS_UPDATE, this_server);
        this.state = state;
    }

    public AppState getState() {
        return state;
    }
}
