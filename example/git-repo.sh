#!/usr/bin/env bash
# Makes a sample git repository for the GitHub release plugins: example/git-repo.sh DIR
# DIR/origin.git is a bare repository, DIR/app its clone, with tag v1.0 on an older commit, commits naming #1 and #2,
# a merge "Merge pull request #3 ..." and a commit with no issue.
set -e
mkdir -p "$1" && cd "$1"
git init -q --bare origin.git && git clone -q origin.git app 2>/dev/null && cd app
git config user.email dev@example.no && git config user.name "Dev Utvikler"
echo a > a.txt && git add a.txt && GIT_COMMITTER_DATE=2026-01-01T12:00:00 git commit -qm "Første commit" --date=2026-01-01T12:00:00 && git tag -a v1.0 -m v1.0
echo b >> a.txt && git commit -qam "Fikser innlogging #1"
echo c >> a.txt && git commit -qam $'Rydder opp #2\n\nFlere detaljer her'
git checkout -qb feature && echo d > d.txt && git add d.txt && git commit -qm "Ny funksjon"
git checkout -q - && git merge -q --no-ff feature -m "Merge pull request #3 from dev/feature"
echo e >> a.txt && git commit -qam "Uten sak"
git push -q origin HEAD --tags
