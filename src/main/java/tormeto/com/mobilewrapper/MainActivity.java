package tormeto.com.mobilewrapper;

/**
 * The launcher activity: the web wrapper as BaseActivity sets it up.
 */
public class MainActivity extends BaseActivity
{
}
