package app.base;

import androidx.appcompat.app.AppCompatActivity;

/** The app's own activities. */
public abstract class BaseActivity extends AppCompatActivity {
}
