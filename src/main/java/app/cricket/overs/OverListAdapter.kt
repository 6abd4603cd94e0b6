/*
 * Feeds an ExpandableListView with the balls of an innings, grouped by over and shown in reverse
 * of the map's iteration order. Calling either filter setter runs applyFilters, which rebuilds the
 * headers, ball lists and per-over run and wicket totals as parallel lists, then notifies the
 * view. Until a setter is first called, these lists are empty, so no groups are shown. Each group
 * position is mapped through reverseGroupIndex into these lists. Child rows are colored by wicket,
 * boundary or ordinary ball.
 */
package app.cricket.overs

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import com.newscorp.api.sports.model.BallStats
import com.newscorp.twt.R
import fonts.FontCache

class OverListAdapter(private val context: Context, private val playByPlayData: Map<Int, MutableList<BallStats>>) : BaseExpandableListAdapter() {
    private var filteredOvers = mapOf<Int, List<BallStats>>()
    private var overHeaders = listOf<String>()
    private var filteredBallsPerOver = listOf<List<BallStats>>()
    private var runsPerOver = listOf<Int>()
    private var wicketsPerOver = listOf<Int>()

    /**
     * Each color is resolved once. Context.getColor is used above API 22, and the older
     * Resources.getColor below that.
     */
    private val greenColor = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.getColor(R.color.green)
        } else {
            context.resources.getColor(R.color.green)
    }

    private val grayColor = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
        context.getColor(R.color.gray)
    } else {
        context.resources.getColor(R.color.gray)
    }

    /**
     * The defaults accept every ball, so one setter can be used without the other.
     */
    private var primaryFilter: (BallStats) -> Boolean = { true }
    private var secondaryFilter: (BallStats) -> Boolean = { true }

    // Groups are shown in reverse order of the overs.
    private fun reverseGroupIndex(groupIndex: Int) = groupCount - groupIndex - 1

    private fun applyFilters(primary: (BallStats) -> Boolean, secondary: (BallStats) -> Boolean) {
        // An over is kept only if at least one ball passes both filters, so no group is left
        // empty. Its list holds only the balls passing both. For example, an over whose ball A
        // passes only primary and ball B passes both is kept with just [B].
        filteredOvers = playByPlayData.filter { it.value.filter(primary).any(secondary) }
                .mapValues { it.value.filter(primary).filter(secondary) }
        // The format string gets key + 1, so key 0 produces the header for over 1.
        overHeaders = filteredOvers.map { context.getString(R.string.header_over, it.key + 1) }
        // This list and the two below are index-aligned with overHeaders. Each is read through
        // reverseGroupIndex.
        filteredBallsPerOver = filteredOvers.values.toList()
        runsPerOver = filteredBallsPerOver.map { it.sumBy { ball -> ball.total_runs } }
        wicketsPerOver = filteredBallsPerOver.map { it.count { ball -> ball.is_wicket } }
    }

    fun getPlayByPlayData() = playByPlayData

    /**
     * Both setters refilter from the full playByPlayData, so narrowing and widening a filter both
     * work.
     */
    fun setPrimaryFilter(newFilter: (BallStats) -> Boolean) {
        primaryFilter = newFilter
        applyFilters(primaryFilter, secondaryFilter)
        notifyDataSetChanged()
    }

    fun setSecondaryFilter(newFilter: (BallStats) -> Boolean) {
        secondaryFilter = newFilter
        applyFilters(primaryFilter, secondaryFilter)
        notifyDataSetChanged()
    }


    /**
     * With three groups, position 0 reads index 2, the last over in filteredOvers.
     */
    override fun getGroup(groupPosition: Int) = overHeaders[reverseGroupIndex(groupPosition)]

    override fun getChild(groupPosition: Int, childPosition: Int) =
            filteredBallsPerOver[reverseGroupIndex(groupPosition)][childPosition]

    /**
     * Ids are plain positions and hasStableIds is false, so ids change whenever the filters
     * change.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    /**
     * Every time a header is drawn, its group is expanded, so groups cannot stay collapsed. The
     * parent must be an ExpandableListView, or the cast throws.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        val header = getGroup(groupPosition)
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.view_group, null)
        view.findViewById<TextView>(R.id.over_text)?.let {
            it.typeface = FontCache.getTypeface(view.context, R.string.font_roboto_regular)
            it.text = header
        }

        view.findViewById<TextView>(R.id.summary)?.let {
            it.text = context.getString(R.string.header_stats,
                    runsPerOver[reverseGroupIndex(groupPosition)].toString(),
                    wicketsPerOver[reverseGroupIndex(groupPosition)].toString())
        }
        (parent as ExpandableListView).expandGroup(groupPosition)

        return view
    }

    override fun getChildrenCount(groupPosition: Int) =
            filteredBallsPerOver[reverseGroupIndex(groupPosition)].size

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup?): View {
        val ball = getChild(groupPosition, childPosition)
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.view_round, null)

        // A wicket shows "W" in green on a white badge. A 4 or 6 shows white on green, and any
        // other ball shows black on gray. SRC_IN tints the background drawable while keeping its
        // shape.
        view.findViewById<TextView>(R.id.wicket_round).let {
            it.text = if (ball.is_wicket) "W" else ball.total_runs.toString()
            it.setTextColor(when {
                ball.is_wicket -> greenColor
                ball.total_runs == 4 || ball.total_runs == 6 -> Color.WHITE
                else -> Color.BLACK
            })
            it.background.setColorFilter(when {
                ball.is_wicket -> Color.WHITE
                ball.total_runs == 4 || ball.total_runs == 6 -> greenColor
                else -> grayColor
            }, PorterDuff.Mode.SRC_IN)
        }

        view.findViewById<TextView>(R.id.over).let {
            // A wide or no-ball is numbered one past legalBall. For example, over 5, legalBall 2,
            // wides 1 gives "5.3".
            val count = if (ball.wides == 0 && ball.no_balls == 0) ball.legalBall else ball.legalBall + 1
            it.text = "${ball.over}.$count"
            it.setTextColor(if (ball.is_wicket) Color.WHITE else Color.BLACK)
        }

        view.findViewById<TextView>(R.id.commentary).let {
            it.text = ball.commentary
            it.setTextColor(if (ball.is_wicket) Color.WHITE else Color.BLACK)
        }

        // A wicket row is green with white text, and every other row is white with black text.
        view.findViewById<LinearLayout>(R.id.container)
                .setBackgroundColor(if (ball.is_wicket) greenColor else Color.WHITE)
        return view
    }

    override fun getGroupCount() = overHeaders.size

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = false
}
