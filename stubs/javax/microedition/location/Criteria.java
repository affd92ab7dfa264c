// Stand-in for JSR 179 javax.microedition.location.Criteria: the stand-in GPS has one provider,
// so the criteria select nothing.
package javax.microedition.location;

public class Criteria {
    public Criteria() {
    }
}
