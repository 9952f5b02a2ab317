package asyncTasks;

public class HttpGetAsync {

    public interface AsyncResponseHttpGetAsync {
        void resultString(String output);

        void cancel();
    }
}
