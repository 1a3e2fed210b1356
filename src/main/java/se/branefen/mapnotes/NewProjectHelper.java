/*
 * Only keeps the create-project activity it was built with; it has no methods.
 */
package se.branefen.mapnotes;

class NewProjectHelper {

    final CreateNewProjectActivity activity;
	
	NewProjectHelper(CreateNewProjectActivity act) {
		activity = act;
	}
}
