/**
 * On its own thread, matches prefix and suffix through ScriptRunner and stores the result as the
 * runner's state.
 */
class LoadThread extends Thread
{

    public LoadThread(ScriptRunner scriptrunner, String s, String s1)
    {
        owner = scriptrunner;
        suffix = s1;
        prefix = s;
    }

    public void run()
    {
        ScriptRunner.setState(owner, ScriptRunner.matchesFor(owner, prefix, suffix));
    }

    private String suffix;
    private String prefix;
    private final ScriptRunner owner;
}
