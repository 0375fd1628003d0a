package com.melrolin.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrolin.campaigns.models.Campaign;
import com.melrolin.campaigns.storage.CampaignsApiImpl;
import com.melrolin.models.playerfm.Series;
import com.melrolin.repository.Api;
import com.melrolin.repository.PlayerFmApi;
import com.melrolin.subscribe.search.SearchSeries;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory's rules as the app's own calls see them (catalogue: stubs/directory/catalogue.json).
 */
public class DirectoryTest extends DirectoryAppTest {
    private final PlayerFmApi api = new PlayerFmApi(RuntimeEnvironment.getApplication());
    private final long monthAgo = System.currentTimeMillis() / 1000 - 30 * 86400;

    private static List<String> ids(List<Series> series) {
        List<String> ids = new ArrayList<>();
        for (Series s : series) ids.add(s.id);
        return ids;
    }

    @Test
    public void listsAreOrderedLimitedPagedAndRecent() {
        // Most subscribers first, at most the limit.
        assertEquals(List.of("1001", "1016", "1004"), ids(api.getPopularSeries(30, 3)));
        // Most new subscribers first, from the offset on, the one not updated in 90 days left out.
        List<String> trending = ids(api.getTrendingSeries(0, 2));
        assertEquals(List.of("1004", "1006"), trending.subList(0, 2));
        assertEquals(16, trending.size());
        // Only series with an episode in the last month, unless old ones may be used.
        assertEquals(List.of("1011"), ids(api.getOnboardingTopicSeriesSuggestionsCatalogue("en", "history", 5, monthAgo, false)));
        assertEquals(List.of("1010", "1011"), ids(api.getOnboardingTopicSeriesSuggestionsCatalogue("en", "history", 5, monthAgo, true)));
    }

    @Test
    public void topicsCountriesLanguagesAndAUsersPicksSelect() {
        assertEquals(List.of("1002"), ids(api.getOnboardingCountrySeriesSuggestions("en", "uk", "news", 5, monthAgo, true)));
        assertEquals(List.of("1003"), ids(api.getOnboardingTopicSeriesSuggestionsCatalogue("de", "news", 5, monthAgo, true)));
        assertEquals(List.of("1008"), ids(api.getOnboardingTopicSeriesSuggestionsAndroidSavvy("en", "technology", 5, monthAgo, true)));
        assertNull(api.getOnboardingTopicSeriesSuggestionsCatalogue("en", "knitting", 5, monthAgo, true));
    }

    @Test
    public void ownSearchSelectsTheLanguageAndPages() throws Exception {
        Api search = new Api(RuntimeEnvironment.getApplication());
        List<String> titles = new ArrayList<>();
        for (SearchSeries s : search.searchMelrolin("o", 1, "en")) titles.add(s.title);
        // The second page of ten: the English podcasts with an "o", most subscribers first.
        assertEquals(List.of("Empires Retold", "Yesterday's Papers", "Dry Wit Weekly", "Level Up", "Open Source Hour",
                "Silly Mid On"), titles);
        assertEquals("Tagesblick", search.searchMelrolin("news", 0, "de").get(0).title);
        assertEquals(1, search.searchMelrolin("news", 0, "de").size());
    }

    @Test
    public void campaignsRunningNowComeWithTheirSeries() {
        List<Campaign> campaigns = new CampaignsApiImpl(RuntimeEnvironment.getApplication()).getActiveCampaigns();
        assertEquals(1, campaigns.size());
        assertEquals("Campfire Tales", ((Series) campaigns.get(0).product).title);
    }
}
