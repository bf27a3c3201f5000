/*
 * Four states for a Drive item: pending, in progress, failed or found.
 */
package app.drive;

public enum LocateMode
{
    WillBeCreatedOrLocated,
    IsBeingCreatedOrLocated,
    CouldNotBeCreatedOrLocated,
    IsInDrive
}
