package app.net;

/**
 * Actions ContactDialogs.showUserActions may offer for a user; an empty list offers them all.
 */
public enum ContactAction {
    Chat,
    Call,
    Profile,
    AddFriend,
    Unfriend,
    Block,
    EmergencyContact,
    ShareLocation,
    MakeAppointment,
    WriteNotice
}
