/*
 * Empty type passed through binding constructors and inflate calls; declares no members.
 */
package android.databinding;

public interface DataBindingComponent {
}
