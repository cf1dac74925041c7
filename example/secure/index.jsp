<%@ page import="com.lorbero.cas.client.UserAttributes" %>
<% UserAttributes attributes = (UserAttributes) session.getAttribute("cas.client.userattributes"); %>
<html><body>
<p>Signed in through the filter as <%= session.getAttribute("cas.client.user") %>,
with <%= attributes.size() %> attributes:</p>
<ul>
<% for (String key : attributes.getKeys()) { %>
    <li><%= key %> = <%= String.join(", ", attributes.getAttributes(key)) %></li>
<% } %>
</ul>
<p><a href="?logout=true">Sign out</a> | <a href="?relogin=true">Sign in again</a></p>
</body></html>
