/*
 * On creation it waits for the startup manager's databaseReady signal. It then reads every post
 * from the post DAO off the main thread and binds them to a ListView through an ArrayAdapter
 * subclass, showing an empty-state view when there are none. Each row shows a title, a formatted
 * date and, when present, the content.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.stream.PostEntity
import dralalio.launcher.util.KotlinUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The news stream (action 33): the posts stored in the Post table, newest first.
 */
class StreamActivity : AppCompatActivity() {

    private lateinit var mainViewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel = LauncherApplication.getMainViewModel(this)
        setContentView(R.layout.stream_activity)
        // The posts are read once the database is open.
        mainViewModel.startupManager.databaseReady.observe(this) { ready ->
            if (ready) loadPosts()
        }
    }

    /**
     * A second true from databaseReady runs this again, reading the table anew and replacing the
     * adapter.
     */
    private fun loadPosts() {
        // Launched in lifecycleScope, so the work is dropped if the activity is destroyed first,
        // and the views are touched back on the main thread.
        lifecycleScope.launch {
            val posts = withContext(KotlinUtil.ioScope) { mainViewModel.database.postDao().all }
            findViewById<ListView>(R.id.stream_list)!!.adapter = PostAdapter(posts)
            findViewById<View>(R.id.stream_empty)!!.visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private inner class PostAdapter(posts: List<PostEntity>) :
        ArrayAdapter<PostEntity>(this@StreamActivity, R.layout.stream_post_row, posts) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as is; every field below is set anew, so no old post's data
            // is left showing.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.stream_post_row, parent, false)
            val post = getItem(position)!!
            view.findViewById<TextView>(R.id.stream_post_title)!!.text = post.title
            // The timestamp goes to DateUtils as milliseconds; only the date with its year is
            // shown, no time.
            view.findViewById<TextView>(R.id.stream_post_date)!!.text =
                DateUtils.formatDateTime(context, post.timestamp, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
            view.findViewById<TextView>(R.id.stream_post_content)!!.apply {
                text = post.content
                // Null or empty content hides the view, so rows without a body take no space for
                // it.
                visibility = if (post.content.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            return view
        }
    }
}
